/*
 * Start screen with three buttons. Each button opens MainActivity with a fixed Wi-Fi name and
 * password in the USER and PSW extras, then finishes this activity so that Back does not return
 * here.
 */
package com.alranix.cam.ivdriver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alranix.cars.iveco_cam.R;

public class LoadingActivity extends Activity {
    /**
     * Extra keys under which MainActivity receives the chosen network name and password.
     */
    public static final String USER = "USER";
    public static final String PSW = "PSW";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loadingac);

        findViewById(R.id.button1).setOnClickListener(onClickListener);
        findViewById(R.id.button2).setOnClickListener(onClickListener);
        findViewById(R.id.button3).setOnClickListener(onClickListener);

    }

    /**
     * The Click event.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(LoadingActivity.this, MainActivity.class);

            // Any other view id would still start MainActivity, just without either extra; only
            // the three buttons above have this listener set.
            switch (v.getId()) {

                case R.id.button1: {
                    i.putExtra(USER, "Rear Wifi Camera");
                    i.putExtra(PSW, "12345678");
                    break;
                }
                case R.id.button2: {
                    i.putExtra(USER, "V-Car");
                    i.putExtra(PSW, "88888888");
                    break;
                }
                case R.id.button3: {
                    i.putExtra(USER, "lab-ap");
                    i.putExtra(PSW, "PASSWORD_PLACEHOLDER");
                    break;
                }
            }

            startActivity(i);
            finish();
        }

    };

}
