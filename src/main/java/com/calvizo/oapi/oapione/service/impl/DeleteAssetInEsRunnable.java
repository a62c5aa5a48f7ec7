/*
 * Deletes the data-access Elasticsearch records for one asset name and can run on its own thread.
 * Each pass deletes matches using a 10000-document page, then queries for any remaining record.
 * The loop repeats until that count is zero or a call throws.
 */
package com.calvizo.oapi.oapione.service.impl;

import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;

public class DeleteAssetInEsRunnable implements Runnable {

    private ElasticService elasticService;
    private String assetName;

    public DeleteAssetInEsRunnable(ElasticService elasticService, String assetName) {
        this.elasticService = elasticService;
        this.assetName = assetName;
    }

    @Override
    public void run() {
        boolean flag = true;
        // The loop ends in two ways: the follow-up total reaches zero, or any exception is caught;
        // an exception ends it quietly, with no retry.
        while (flag){
            try {
                // The delete matches asset_name as text, while the check below uses an exact term
                // on the same field.
                ElasticQuery elasticQuery = ElasticQuery.ElasticQueryBuilder.newBuilder()
                        .index(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey())
                        .match(Elastic.Query.must, "asset_name", String.valueOf(assetName))
                        .page(new ElasticQuery.ElasticPage(1, 10000)).build();
                elasticService.delete(elasticQuery);

                // Only the total is read, so a single hit sorted by access_time is enough.
                ElasticQuery.ElasticQueryBuilder pageAccessList = ElasticQuery.ElasticQueryBuilder.newBuilder()
                        .index(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey())
                        .sort("access_time", Elastic.Order.desc)
                        .page(new ElasticQuery.ElasticPage(1, 1)).term(Elastic.Query.must, "asset_name", assetName);
                ElasticResult data = elasticService.query(pageAccessList.build());
                if (data.getTotal() == 0) {
                    flag = false;
                }
            }catch (Exception e){
                flag = false;
            }
        }

    }
}
