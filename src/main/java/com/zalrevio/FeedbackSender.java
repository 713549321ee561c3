package com.zalrevio;

import android.util.Base64;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Sends a user comment as an email through the Mailgun messages API; the result callbacks ignore
 * success and failure.
 */
public class FeedbackSender implements Runnable
{
	/**
	 * HTTP Basic credentials with user "api", base64 without line breaks so the header stays on
	 * one line.
	 */
	private static final String authHeader = "Basic " + Base64.encodeToString(
			"api:YOUR_MAILGUN_API_KEY".getBytes(), Base64.NO_WRAP);

	private final String comment;

	public FeedbackSender(String comment)
	{
		this.comment = comment;
	}

	@Override
	public void run()
	{
		MailClient client = new MailClient();
		client.getService().sendMessage("anonymous-user@app.example",
										"support@app.example",
										"user comment",
										comment
		                               ).s(new Callback<ResponseBody>()
						{
							@Override
							public void a(Call<ResponseBody> call, Response<ResponseBody> response)
							{
							}

							@Override
							public void b(Call<ResponseBody> call, Throwable t)
							{
							}
					});
	}

	private class MailClient
	{
		private Retrofit retrofit;

		MailClient()
		{
			OkHttpClient client = new OkHttpClient.Builder()
					.a(
					new Interceptor()
					{
						@Override
						public okhttp3.Response a(Chain chain)
						{
							// Rebuilds each request with the Authorization header added, keeping
							// the original method and body.
							Request original = chain.b();
							Request request = original.i()
							                         .b("Authorization", authHeader)
							                         .d(original.h(), original.a())
							                         .a();

							return chain.a(request);
						}
					}
			).b();

			// The base URL ends in a slash so the relative "messages" path is appended to it.
			retrofit = new Retrofit.Builder()
					.b("https://api.mailgun.net/v3/YOUR_MAILGUN_DOMAIN/")
					.a(GsonConverterFactory.f())
					.f(client)
					.d();
		}

		private MailService getService()
		{
			return retrofit.b(MailService.class);
		}
	}

	private interface MailService
	{
		/**
		 * Form-encoded fields from, to, subject and text make up the Mailgun message body.
		 */
		@FormUrlEncoded
		@POST("messages")
		Call<ResponseBody> sendMessage(@Field("from") String from,
									   @Field("to") String to,
									   @Field("subject") String subject,
		                               @Field("text") String text);
	}
}
