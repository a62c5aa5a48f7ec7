/*
 * Provides the generic ISearchMapper searches for Webhook entities and declares no queries of its
 * own.
 */
package com.calvizo.sauth.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sauth.model.Webhook;

import org.springframework.stereotype.Repository;

@Repository
public interface WebhookMapper extends ISearchMapper<Webhook> {
}
