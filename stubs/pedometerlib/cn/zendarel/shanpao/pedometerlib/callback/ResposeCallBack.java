// Stand-in for the host library's API response callback, which the host's callers hand in.
package cn.zendarel.shanpao.pedometerlib.callback;

public interface ResposeCallBack {

    void onSuccess(int code, String data);

    void onFailure(int code, String message);
}
