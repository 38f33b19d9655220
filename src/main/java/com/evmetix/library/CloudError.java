package com.evmetix.library;

/**
 * SUCCESS is not the first constant, so ordinal zero is DTK.
 */
public enum CloudError {
    DTK,// 获取数据图章
    SUCCESS,// 正常
    GEN_FAIL,// gen 生成图章错误
    ERR_SECURITY,// 安全问题
    ERR_PARAMS,// 参数异常
    ERR_PARAMS_EMPTY,// 参数空
    ERR_AUTH,// 鉴权失败
    ERR_PROCESS,
    ERR_NULL,
    ERR_GATEWAY,
    ERR_NOT_UPDATE;// 更新超时 需要获取图章
}
