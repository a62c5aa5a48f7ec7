/*
 * Declares the webhook service, which has only the inherited generic search operations.
 */
package com.calvizo.sauth.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sauth.model.Webhook;

public interface WebhookService extends ISearchService<Webhook> {

}
