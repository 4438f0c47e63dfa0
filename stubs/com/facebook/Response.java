// Stand-in for the Facebook SDK 3.x (a sign-in service that cannot be had here).
package com.facebook;

public class Response {
}
