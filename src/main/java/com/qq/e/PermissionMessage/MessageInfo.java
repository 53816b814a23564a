/*
 * Fixed log texts; each constant carries its text, which getMessage returns.
 */
package com.qq.e.PermissionMessage;

/**
 * 日志提示信息
 */
public enum MessageInfo {
    METADATAUTIL_ACTIVITY_NULL("MetaDataUtil: activity为空，无法读取metaData");

    private final String message;

    MessageInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
