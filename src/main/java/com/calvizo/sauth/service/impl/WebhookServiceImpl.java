/*
 * Spring service for Webhook records; everything it offers comes from ISearchServiceImpl bound to
 * WebhookMapper, and it also holds a directly injected WebhookMapper.
 */
package com.calvizo.sauth.service.impl;

import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.sauth.mapper.WebhookMapper;
import com.calvizo.sauth.model.Webhook;
import com.calvizo.sauth.service.WebhookService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Webhook 服务ServiceImpl
 * 
 **/
@Service
public class WebhookServiceImpl extends ISearchServiceImpl<WebhookMapper, Webhook> implements WebhookService {
	@Autowired
	private WebhookMapper webhookMapper;
}
