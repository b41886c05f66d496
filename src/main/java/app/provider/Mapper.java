/*
 * Single-method interface mapping a Request to an Object, usable as a lambda.
 */
package app.provider;

import requests.Request;

public interface Mapper {
    Object apply(Request request);
}
