// Plain stand-in for the Facebook SDK (not served by any registry): the method of a Graph request;
// the stand-in's Graph only reads.
package com.facebook;

public enum HttpMethod {
    GET
}
