// Stand-in for cn.finalteam.okhttpfinal.BaseHttpRequestCallback (no registry serves it): the answer of an
// HttpRequest, delivered on the main thread.
package cn.finalteam.okhttpfinal;

public class BaseHttpRequestCallback {

    /** The body text of a 2xx answer. */
    protected void onSuccess(Object body) {
    }

    /** errorCode is the HTTP status, or 0 when no answer came. */
    public void onFailure(int errorCode, String msg) {
    }
}
