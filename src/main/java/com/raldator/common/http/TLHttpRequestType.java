package com.raldator.common.http;

/**
 * Represents a type of HTTP request.
 */
public enum TLHttpRequestType
{
     /**
      * Ordinals of these constants can serve as counter category ids via ordinalsOf.
      */
     GET, POST, PUT, DELETE
}
