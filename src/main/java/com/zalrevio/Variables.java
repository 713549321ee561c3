/*
 * Supplies a lazily created single instance whose methods each turn one or two built-in Base64
 * texts into strings. Every method decodes each text to bytes, hands those bytes with the caller's
 * Context to the native functionB, and reads the returned bytes as UTF-8. The two-part methods
 * join their results in source order. The native library is loaded in the static initializer, so
 * it is in place before any method can reach functionB. The instance holds no state, so every call
 * repeats the decoding and the native call.
 */
package com.zalrevio;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

// Values are stored encrypted and decrypted by the native library.
public class Variables {

    static {
        // Runs once when the class is initialized. If native-lib cannot be found, loadLibrary
        // throws UnsatisfiedLinkError and the class cannot be used at all, since functionB has no
        // Java body to fall back on.
        System.loadLibrary("native-lib");
    }

    /**
     * Implemented in native-lib. It receives the raw decoded bytes, not the Base64 text, together
     * with the caller's Context, and every public method reads its result as UTF-8. A null return
     * would make the String constructor throw NullPointerException.
     */
    private native static byte[] functionB(byte[] data, Context context);

    /**
     * Set on the first getInstance call and never reset afterwards.
     */
    private static Variables instance;

    /**
     * Private, so other classes can get an object only through getInstance.
     */
    private Variables(){}

    /**
     * The first call finds instance null and creates the object. Each later call returns that same
     * object, because nothing clears the field.
     */
    public static Variables getInstance() {
        if(instance == null){
            instance = new Variables();
        }
        return instance;
    }

    public String decryptSingle(Context context){
        // One text and one native call: decode, pass the bytes and context to functionB, then
        // build a String from the result as UTF-8. A malformed text would make Base64.decode throw
        // IllegalArgumentException before the native call is reached.
        return new String(functionB(Base64.decode("YIajKPYSppz1KhJLN4R0+M2FtFSz2VAb+BS+JB4RBXz+rO+X+MSze2GihN2gi2eH", Base64.DEFAULT), context), StandardCharsets.UTF_8);
    }

    public String decryptPairA(Context context){
        // The two texts go through separate functionB calls, and the second result is appended to
        // the first, so the order matters. If the first part yields "ab" and the second "cd", the
        // method returns "abcd".
        return new String(functionB(Base64.decode("Im8K9n6Mf8cHVRB5BD1HLtccI5D54UwIc7mr0O3Lvm8=", Base64.DEFAULT), context), StandardCharsets.UTF_8)
                .concat(new String(functionB(Base64.decode("2U8F2zswyAQr2nUxtnBlexRq9qY9ncdzj3AGtb2LCqk=", Base64.DEFAULT), context), StandardCharsets.UTF_8));
    }

    /**
     * Joins exactly two parts, first then second, and each part comes from its own functionB call
     * with the same context.
     */
    public String decryptTripleA(Context context){
        return new String(functionB(Base64.decode("+JueRCxHt8msJ1u7oqPslnvPvr7pNgPwoiwGle5f2om6wd2/+yzqhsi5AffqYT5CousLZju25FBfbDMVQbhxoTGpo+mOAwUEqVeIWJNseAmOVnckl5TvbCZ7Hy8u9XcAVbNMOQErgghStktvZ068yYHZW/UOXBJaqxX8P7SXxwi8OeffbyBurXdfcyzsqEatKnWIR6GOfrqfIUnJYTSOnKec/WbWpAyM0hB2tAfv5swAh78uXLqYlwBEC0VBpxa22d+DHDH2AcVAxiCqi9Or3g==", Base64.DEFAULT), context), StandardCharsets.UTF_8)
                .concat(new String(functionB(Base64.decode("g7QkKoLEw+jizYTTrq7OskSVWXeQkSy84ks4bHAu3HolbdMRwZWgA9wTcUPZGgM2wNWiVsSFOMfxFJvzPVk/MLzIh0/9vfwIlwVeGQxDjsYqT4/3oUHsoxztogC1Avp9KteU71p2znno7QBVptLC3Qv7HOnne2KQDZGDDVjtizFHrrzJPxy7USczEEgiMK1+l2oU3ZrMuuHRFgKkbjU1N2/RoW0ana3zp8V6X3o/KzmnsTWQrSaKZIKvifrvQy4bZ6NvEEtF/abx41dv/5IPsg==", Base64.DEFAULT), context), StandardCharsets.UTF_8));
    }

    /**
     * Either part can fail on its own. An exception from the first or the second native call
     * abandons the whole result, so no partial string is returned.
     */
    public String decryptPairB(Context context){
        return new String(functionB(Base64.decode("VxDhcNL5IBjDbDk6wGkWzEpPG5quZkP8sJGCgRhQQixzEQ2mt2NobToKu88P3E9n", Base64.DEFAULT), context), StandardCharsets.UTF_8)
                .concat(new String(functionB(Base64.decode("yzyEYi9urk2JxklibFMG7I69ZMaSpGC1XbbZqjOVi5Y9sdTMGKlY3jPquPx5SCHQ", Base64.DEFAULT), context), StandardCharsets.UTF_8));
    }

    /**
     * Nothing is cached, so each call repeats both Base64 decodes and both native calls before
     * concatenating.
     */
    public String decryptTripleB(Context context){
        return new String(functionB(Base64.decode("Y92gO+hN5CQ3uilwpvv940PfjTkza620kIETIi/tuj3F7DH04GywSY8/O9zMFDf/wcNSvR+HdIbLDHLtLwS0H84a8d3dW+6KzuXaDIJXmz5Af7tA2LcRhtUinUN6V1yBwhJSRKMjN4C92FeOAGG6iYQsqSap7iQTFUY0eEK8CPCjWFHsMSx+MNMPc8z8lrS8qzHLYx+aFHunJpo9UzOR9YoDiyd+UtGuCLEJNjkRlQmMU51pRIB/xhLxrLVz1/g3znQbIEyK5F3kBQuidIZ9ekUhF2TgYj+Sk757s13IxjX12IGxN8EHGavsEMNDJSeXX+Rkw8BeuEztz0ZJCgvdGpTJ0NRdo4pVQeNZnjZ0DZIRdxVe9VgpTLfHphpJWRGzqoauvT0Fz+rqlN7RdIvb+/31ZMUj0gN9TN4XajCIRIXRGKLjKFnyNIHRA6npuSlHr6mNQGyLO/+FxuzpRIu+Gdovd1Y/9AJ0J7uZ+fn1LbbQr2uvNOG3iqE/de1FInBmASa1rQkJzrGi3UfnLY4oh6P4W8xbjgy6u15DvP0bNYTIgJXpfhfqPeXTz5I3i14fm8ORGUx1wZSNzs3lLVMFIZeeUhAnaE+VSUIawl4Of+z+3ZnLn8NZCqlLfqtcLnyCT1wmHjNGsgmO6spOBwCH4a2oMWaSIwHe/4G2iZa1zON1CY13oiyVXBJHq3LHnGZW+I9ge+HrvXyLR28MuJt6guBSdA/h2FU/k8B89rkF8KlimoA/VUEJuD3oCfoRtH/Am0i1NRxs+MhnVipv23GiPqJzNyQ49HifeeP31yKgo7ZHD3bFRST7CaHOJ8XQqhoP+wWG+11XsnbZ1bdGWtMqSzpQjb3LOs4mtZt3sg7494Syvl+DvNeCFri5AgZ/AKBkxLm8LOuT9ito3PT6saRZzhXAU8tUXDb5kaOU1oKJMfZV2EvriDCaqnoV4mr/P07v6AsdtcGAcSA21GemySDpgVlPWNAZsnZ7LESWV2KSZSbvScRVdtLP17I0Xa+FEjtUTNINhBX5sNa3nahSH43LtHFaeSJMLigvSpRHaNRbxMyMIrBgFj1TU2OtbtuRNgkMuFzo149OrPX49M4B5VYsvg==", Base64.DEFAULT), context), StandardCharsets.UTF_8)
                .concat(new String(functionB(Base64.decode("fBi2Hj0cvc7K4cgRe2QcBWCfh3/E4e69mZDhwGeGjGSGFPR4Mt6qI0cjHy/C7Og0ft/fw9l1i5fTYbGyEJX0FCdRFXyhjnDlFRepA4fEb7guQUa8HcazcqDotHE5TeUhIfXmjFHxS6Bnk47EInDKyhwgwQBBYu9CeEHAQQjZ/YAc2gB4TOEh9MSfKhS63by4z/opWQiJPzKIOhpZzJJFDnhInBVIhgxFIM8l1K84+IUhIeb9djfs4az9W+BYOa8S2+dn4agyve38OsT+Ely2taSK2N8MXpnq0X98lFiQuwJi+D5m73XnLneI/MEFpocQz25Qfblkt/ql+Rzwhoe+JFZhhbFjcpgmtlGJJb/wPMzQnsG04sq8pUmNBH20/gTbWS4M0UjHCSHhBgH0iYQcsUmR4tdjY7k4d0fBZHmH19GPU2gdp8qFwhRKayJcH8PKC15iudUBuJZj5nCnBwdEU6w/e5t/dFBiXiOyWmhPR0DRnqgrbac/EqODTswtZcQDdqAOiIuIU3f4ZvePObyRtSccUbbPzSoaRaq6t7/v/WIjg/54IMoTPCIOQaTDgSvleZ+CWKsUJwLBLZawxSP+Zq5qJlgz4Nq+N8tP6K910SWgH7nr/ApvaqmmRcTWLbYMK7wp0w93zGTZosLSF2zneoxa1+9WmkcKkKJqoDukmDimzcZLzOx0czKCOZEbt8YWrRTcwsymA5ugRLb4Xy0HwBHGaKCO3b23xkkb9pQ4UomR6OrTHLZJo/ny3Vr6JArIQv6x4Ht+qM6zjvqfpliXGVz4expK+GWT4/WJkB29GzDFd/o6QW/IHr8s0ZQkMRPiMYUKFkViJMSz59qrqOcOaKUPd91nDqBcXu7CJf797ZzNzu44ViIBelDXueH6XdMHdYHX7x8Iqy2jssteYdI47SWL2GamE2390qtoYdX2cVnjSVnr/OlFUCsu6trVjYx4/hU4jxKDepSqZYVAVF7JdqWnqy7jCwNNSoBJ4sNr4AzpUUkVTET4K6rHauIedMhKmudzOuyY74ROCUx4WSP3sA==", Base64.DEFAULT), context), StandardCharsets.UTF_8));
    }

    /**
     * Same two-call join as the other two-part methods: the first part's UTF-8 string comes first
     * in the result.
     */
    public String decryptPairC(Context context){
        return new String(functionB(Base64.decode("FM8ePJp3Z9uaDo59SsNR0h1vAPlW+A/mI9H51oITGOObOMmOI+7rvTsCKyCV6mR0DIW0oKp5edSAejCaxh5ZZXsye1s2JbmoT8UzwhMfvQS0yYW7aaLbQ+S1GgDRrdQy/0OFMDTQGVQs/OnA+tNwXhY3AS+wGRXDwOa+sFxy50c5QzL8jl5qXZzqotV082Fj", Base64.DEFAULT), context), StandardCharsets.UTF_8)
                .concat(new String(functionB(Base64.decode("vmgz2G2LR2WdiRdwIIc8Ou/MSylWVOWsesZcGR7bykjNwf0jiRjml9uMkBm9EAv/aCnPonqrTuwpCUlM4xPowZXHuV+HfICVceeAcl2a6eo=", Base64.DEFAULT), context), StandardCharsets.UTF_8));
    }

    /**
     * Single text, handled the same way as decryptSingle.
     */
    public String decryptSingleB(Context context){
        return new String(functionB(Base64.decode("5ZFo6QdAOz5NRMG88KaOGrgMlzmjBnx+2zY0FVSOhKcbfHRvQP2915oN55uxn0m56n/n1/jO84UcHpmcc35H9hdSHTMCBjpm8bW2aje5hC6WtTdZ7+a25UHcHIi5HiOkrLcMZVfldWQghTkc96UFv3eVsUlHgffe7XudyHHgVuJ917shjGKePTWf3r5BvY/LEobaVImFdOdomLT1w3ofLeJBPYH/RpcdNacK6MatxaJT8hbkyn9TbwsRs5LHOKURHx53ROGl9PnAJzpXHk+1BDOnd/NmKZlBoGHzjgVqxGvMASUdXNW44gMOwp5Xg9xcYADYSMh3vM0I8yGi/9faRwvHYZEm7BFWSpPXfvYczNyvjknst6Nv3lv8bOzoo/b99p/1Wk0nFzhocYtL3isU36z8k/gxH5OLB5uJ1lA5opNdcyJywdEe2RBvD0K6Uevr", Base64.DEFAULT), context), StandardCharsets.UTF_8);
    }

    /**
     * Single text with no concatenation. The result is exactly the UTF-8 reading of what functionB
     * returns.
     */
    public String decryptSingleC(Context context){
        return new String(functionB(Base64.decode("Y92gO+hN5CQ3uilwpvv942g6WXurrd4j7v/ZuLIPk6db3ENO6ed8S0+dQbQ2JEwtNt/jQcPyOxaeuxF9emyiihlpLkC6/a43PC/anfyGeYjgZwkqWzbBCEez9KaEDvgfhSvIo2lao6c9FQp10EAIBDjtgBbfjLHyS3opD4ce6O7iGL34fWcvOqda2RQ9HZl9Ukbze8JRN3ToNe9fCydGN6vj6FIdMG20BbeymirZR/H3WbshaFdfPrAP9sGy/T2NKFQRr03QfjIKnMocU0krJrMMXRkczBng8j9d2BMygit3KdV4C66GvIwf1JpMjFz5rIARnrRp0oCSblaK6e92myp9h6xhLSwdGBawqwU5K5YKfQIDSpRlo9iZGepIbtJixsD9HIo38izEwjfEVCt1pCduSl1LIpJ/pULBXrukyAoVZG+3c2quuNMKES9Ulaa/RSKciKk/KwD92mRmQv1rOlNX80HsgaYl+XJpK7Yx5w9x7XaRZRjkqIKxFADorR894iB5GAU9Z3s0NJSYHJl3MBQUIOPMdopXdSHrLpRxCo1ZrDt15tnyP6UBP9wsaZ6bTIoEBpT3RweSETUnkU4YwlqZYNr1JLjxogHK/WybxPbAeHf0tMrgSc5H1HXcmTwYA+lweNkY9C3a/bHzhZZNbt9T/Vco438GrbT/P8Jbkn9aZV3Agjo3bxyPW/YwSAu1K0HIfeMHUZZ9oRCzmwgiJ3N0pwjF5+dggSB0fnLWHjCUK2KrOo84XT0E2bZ4gMQ3cU5z6e6KvTH6dIqA56uqQsQLI+t2DFnNSM2DSpDNOy++y3aHotzoCSYlHtJ9xFgtLfu19mgCyrSz/fXenWpZkXEGT9Hf929ssC9tfWhEt/ULOFHLDD9u8uyZezSDpt7LUbeoR9n73gduvlMyz5mw0RbCq9ykTyRC00RSB4ceOqYb/7vuop4U3AH5uQ2r4V1+xz/HCD73IA71u1/mg5AaXXoab8Bq8d1kkrQxjHTT0U1zs8lmvi2x9xDUqlxSTzaTDuQFK95Je66PRxT5UAfDSgaMk6jycRL8nUkTJmrkZMzh/M91wKR3uO0EKm2vpX6B8XpCAhdWdThOs41qxguZRTIM2/NIJd3oWqjhcQJJGFgR7P+3q7Bc2MCZ1iKRoiGq9DOn7FjyGi3GLBJHL8LHJE1AgCjRyK0YotkVAUj97hlGCXLrXDKaQ429xikCqL6/6otMdOIDYvZTMHo63ysJkOB9qaiGfQV02jQSh7I4bdqP7+0wN7DkE8o/vUjINeUMhcwK7//pSzar+H0Y+CLrAZac1WgWxamVBE0ONVnfJ9XBEToKiCcH9Psce6PGxVA5Ykr7q0P1ybq5p/pMA/sjzxXw0LEdAgraP0l8m/RSBvFaNgBPnjhnKZSedIOGLHURR0MsW2XsgMFHEH6uk9i0NIKjPSjARiRTFMMTUhs81Re2dviegUwLhaKMmhIECgQv4UatXJc/g1FEiOhsoTei/xPIGq0XmXXcMItqXC3SuHHzCIOs2HdqBJOwJFcag76TIxeNEHTmkM01Z0pEeU9Phay1ExnV8E+iBpZEfpCNLBVVZF+wPcd/Jq2qX/H4r8QP7icZSGIyOjm7S2xz2mjDZY2EH194xT1Z+7EWH/7KoaeNj2OlDnBZRTlSRQNyq+bA4DTCYv2OsTeljtj5DLypU2Csb++2GbpmXjGo8gQa0uGeFpA4khB1zVHnIktc1bZpi02jjWmmRVxk2Itat7bg4H1rEBxygxE/h6ALEDQJllGSn0Fq++8yL/Y0jOGtQFpfXXXzFOyg1QW203CP1OhLH5NGRPEgnUEhyCzri7edaHcr7Xl9w2by99aM2hG63EKyLqpnmD0SqrH1AWQI/BSNlsQtteWCFe782TKtcaaTK2/iwRRAbwQgWzsO9cLcHdeT", Base64.DEFAULT), context), StandardCharsets.UTF_8);
    }
}
