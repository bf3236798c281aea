package com.galtavio.imlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMClientTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IMClient.init(context);
    }

    /** Connects and returns the "statusCode,returnCode" pairs that the client reports. */
    private List<String> connect(IMClient client) {
        final List<String> statuses = new CopyOnWriteArrayList<String>();
        client.connect(new IMClient.onConnectionStatusChanged() {
            @Override
            public void onChanged(int statusCode, int returnCode) {
                statuses.add(statusCode + "," + returnCode);
            }
        }, null);
        return statuses;
    }

    @Test
    public void connectIsRefusedWithoutTokenUserOrNetwork() {
        assertEquals("[100,5]", connect(new IMClient("", "alice")).toString());
        assertEquals("[100,4]", connect(new IMClient("secret", null)).toString());

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("[3,0]", connect(new IMClient("secret", "alice")).toString());
    }
}
