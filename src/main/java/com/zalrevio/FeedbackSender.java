/*
 * Sends a user comment as a form-encoded POST to a mail API through Retrofit, on an OkHttp client
 * whose interceptor adds a fixed Basic Authorization header to every request. run builds a new
 * MailClient each time, creates the service proxy from MailService and enqueues the call, so the
 * request runs off the calling thread.
 */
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

public class FeedbackSender implements Runnable
{
	/**
	 * Computed once when the class loads, as "Basic " plus the Base64 of a user:key string.
	 * NO_WRAP keeps the encoded value on one line, which a header value needs.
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
		                               ).enqueue(new Callback<ResponseBody>()
						{
							@Override
							public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
							{
							}

							@Override
							public void onFailure(Call<ResponseBody> call, Throwable t)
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
					.addInterceptor(
					new Interceptor()
					{
						@Override
						public okhttp3.Response intercept(Chain chain) throws java.io.IOException
						{
							Request original = chain.request();
							// Copies the original request, keeps its method and body, and sets
							// only the Authorization header, replacing any value it already had.
							Request request = original.newBuilder()
							                         .header("Authorization", authHeader)
							                         .method(original.method(), original.body())
							                         .build();

							return chain.proceed(request);
						}
					}
			).build();

			retrofit = new Retrofit.Builder()
					.baseUrl(System.getProperty("zalrevio.mail.url", "https://api.mailgun.net/v3/YOUR_MAILGUN_DOMAIN/"))
					.addConverterFactory(GsonConverterFactory.create())
					.client(client)
					.build();
		}

		private MailService getService()
		{
			return retrofit.create(MailService.class);
		}
	}

	private interface MailService
	{
		/**
		 * Each argument becomes one form field (from, to, subject, text) in the body POSTed to
		 * "messages" relative to the base URL.
		 */
		@FormUrlEncoded
		@POST("messages")
		Call<ResponseBody> sendMessage(@Field("from") String from,
									   @Field("to") String to,
									   @Field("subject") String subject,
		                               @Field("text") String text);
	}
}
