package com.sydadex.fastfield.fieldmodels;

/**
 * Why a form submission failed; picks the dialog shown after a sync.
 */
public enum ErrorType {
    OTHER,
    SESSION_BAD,
    CLIENT_PROTOCOL_AUTH,
    AUTHENTICATION,
    MEDIA,
    FORM_DATA,
    DIRECT_POST
}
