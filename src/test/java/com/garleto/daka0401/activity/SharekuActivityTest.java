package com.garleto.daka0401.activity;

import static com.garleto.daka0401.activity.DetailScreensTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.JumpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import start.Driver;

/** Jobs 20 and 19: the share library from tbk://shareku, and a row's video playing in VideoActivity. */
public class SharekuActivityTest extends AppTest {

    @Test
    public void shareLibraryOpensGoodsAndPlaysTheirVideo() {
        agree();
        String video = "http://127.0.0.1/v/1.mp4";
        // JumpUtils.createdIntent turns the link into the intent for SharekuActivity; the list
        // JSON follows info= in the link.
        Intent link = JumpUtils.createdIntent(MyApp.context(), "tbk://shareku/info={\"title\":\"今日必推\",\"list\":[{\"tb_id\":\"620114587321\",\"is_pdd\":0,"
                + "\"title\":\"每日坚果混合装750g零食大礼包\",\"video_url\":\"" + video + "\"},{\"tb_id\":\"362718495021\",\"is_pdd\":1,\"title\":\"水果玉米新鲜5斤装\"}]}");
        SharekuActivity s = Robolectric.buildActivity(SharekuActivity.class, link).setup().get();
        assertTrue(Driver.texts(s.getWindow().getDecorView()).containsAll(java.util.List.of("今日必推", "每日坚果混合装750g零食大礼包", "水果玉米新鲜5斤装")));
        // Child 1 is the second item, so the detail intent's data must carry its tb_id.
        s.recyclerView.getChildAt(1).performClick();
        Intent detail = started();
        assertEquals(DetailNewActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("data").contains("362718495021"));

        s.recyclerView.getChildAt(0).findViewById(R.id.video).performClick();
        VideoActivity v = Robolectric.buildActivity(VideoActivity.class, started()).setup().get();
        ShadowVideoView player = shadowOf((VideoView) v.findViewById(R.id.videoView));
        assertEquals(video, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // The completion callback is fired by hand through the shadow, since no real playback
        // ends; VideoActivity finishes on it.
        player.getOnCompletionListener().onCompletion(null);
        assertTrue(v.isFinishing());
    }
}
