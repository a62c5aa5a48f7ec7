/*
 * Makes thumbnails for one recorded session off the caller's thread. The session is first flagged
 * as thumbnailed and saved. Then an RfbPlayer is built from the session file and number plus three
 * FileConfig settings, and init starts it.
 */
package com.calvizo.snapshot;

import com.calvizo.config.FileConfig;
import com.calvizo.rpa.session.mapper.CdaSessionMapper;
import com.calvizo.rpa.session.model.CdaSession;
import com.calvizo.session.player.core.RfbPlayer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class SessionHander {
    @Autowired
    private CdaSessionMapper cdaSessionMapper;

    @Autowired
    private FileConfig fileConfig;


    @Async
    public void thumbnail(CdaSession cdaSession) {
        cdaSession.setIsThumbnail(1);
        cdaSessionMapper.updateById(cdaSession);
        RfbPlayer player = new RfbPlayer(cdaSession.getSessionFile(), cdaSession.getSessionNo(), fileConfig.getSessionImage(), fileConfig.getThumbnailTime(), fileConfig.getThumbnailImage());
        player.init();
    }
}
