package app.http;

/**
 * Intercepts a request; Chain exposes the request, connection and call, and proceeds onward.
 */
public  interface Interceptor {
    Response intercept(Chain chain);

    interface Chain {
        Request request();

        Response proceed(Request request);

        Connection connection();

        Call call();
    }
}
