// Plain stand-in for the Facebook SDK (not served by any registry): what a share dialog shares.
package com.facebook.share.model;

public abstract class ShareContent {
}
