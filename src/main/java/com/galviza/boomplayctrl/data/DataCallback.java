package com.galviza.boomplayctrl.data;

/**
 * 回调类
 * Callback class
 *
 */
public interface DataCallback {


    /**
     * 请求成功 Request success
     *
     * @param data 后台返回的字符串 A string returned by background server
     */
    void onDataSuccess(String data);

    /**
     * 请求失败 Request failed
     *
     * @param code 错误码 Error status code
     * @param msg  错误信息 Error message
     * @param data 后台返回的字符串 Data string returned by background server
     */
    void onDataError(int code, String msg, String data);


    /**
     * 通信连接异常 Communication connect exception
     *
     * @param e   异常信息 Exception information
     * @param msg Error message
     */
    void onNetError(Throwable e, String msg);

}
