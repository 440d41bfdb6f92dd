/*
 * Callbacks that WebService posts to the main thread: the reply with its action, or an error text.
 */
package com.mivario.dev.service;

public interface WebServiceResponse {
	void onSuccess(String response, String action);
	void onFailure(String errorMsg);
}
