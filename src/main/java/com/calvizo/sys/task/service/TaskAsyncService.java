/*
 * Declares the two asynchronous alert jobs, each reporting success through a Future.
 */
package com.calvizo.sys.task.service;

import java.util.concurrent.Future;

public interface TaskAsyncService {

    Future<Boolean> alertSave();

    Future<Boolean> webhookSendAlert();
}
