/*
 * Plays a single video from the URL in the "video" extra and finishes at once if that extra is
 * empty. Once the player knows the video's size, the view is resized to fill the MyApp width or
 * height while keeping the video's aspect ratio. The screen closes when playback completes or when
 * the back button is clicked.
 */
package com.garleto.daka0401.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.TbkLog;

public class VideoActivity extends BaseActivity implements View.OnClickListener{

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        Intent intent = getIntent();
        String video = null;
        if (intent != null) {
            video = intent.getStringExtra("video");
        }
        // TextUtils.isEmpty covers both a missing extra and an empty string, and the return stops
        // the rest of setup from running.
        if(TextUtils.isEmpty(video)){
            finish();
            return;
        }
        TbkLog.e("VideoActivity", "video:" + video);

        findViewById(R.id.back_btn).setOnClickListener(this);
        Uri uri = Uri.parse(video);
        videoView = findViewById(R.id.videoView);
        //设置视频控制器
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new VideoPlayerOnCompletionListener());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The fit is chosen by comparing ratios. A 1920x1080 video gives about 1.78 and a
                // 1080x2340 box about 0.46, so the video is the wider one and gets width 1080 and
                // height 1080 / 1.78 = 607. A narrower video instead takes the full height.
                float vRatio = ((float) mp.getVideoWidth()) / mp.getVideoHeight();
                float sRatio = ((float) MyApp.width) / MyApp.height;
                // This cast expects videoView's parent to be a RelativeLayout.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                if (vRatio > sRatio) {
                    layoutParams.width = MyApp.width;
                    layoutParams.height = (int) ((float) MyApp.width / vRatio);
                } else {
                    layoutParams.width = (int) ((float) MyApp.height * vRatio);
                    layoutParams.height = MyApp.height;
                }
                videoView.setLayoutParams(layoutParams);
            }
        });
        //设置视频路径
        videoView.setVideoURI(uri);
        //开始播放视频
        videoView.start();
    }

    @Override
    public void onClick(View view) {
        // Only back_btn is given this listener, so any click that reaches here closes the screen.
        finish();
    }

    class VideoPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            finish();
        }
    }
}
