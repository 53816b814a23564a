/*
 * Robolectric tests of the PermissionsInfoActivity consent gate. Disagreeing must store false and
 * finish without launching anything. A stored agreement must skip straight to StartAdActivity.
 * Each of the two links in the agreement text must open AgreementActivity showing the matching
 * asset file verbatim.
 */
package com.qq.e.PermissionMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.qq.e.StartAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PermissionsInfoActivityTest {

    private static Activity start(Class<? extends Activity> cls, Intent intent) {
        // setup() drives the activity through create, start and resume, so logic run during those
        // steps has happened before the test inspects it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static <T extends android.view.View> T view(Activity activity, String id) {
        // Views are found by resource name through ResourceHelp rather than by generated R ids.
        return activity.findViewById(ResourceHelp.getIdId(activity, id));
    }

    @Test
    public void disagreeClearsTheChoiceAndExits() {
        Activity gate = start(PermissionsInfoActivity.class, null);
        ((TextView) view(gate, "Permissionsinfo_tv_unagree")).performClick();

        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("AdvertSp", 0);
        // Checking contains proves the refusal was written, not merely read back as a default
        // false.
        assertTrue(sp.contains("agreement_isAgree"));
        assertFalse(AdvertSp.getAgreement_isAgree());
        assertTrue(gate.isFinishing());
        // A null next activity means finishing was not paired with any launch.
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void keptChoicePassesStraightOn() {
        // Stored before the activity starts, so the gate sees the earlier agreement during setup.
        AdvertSp.setAgreement_isAgree(true);
        Activity gate = start(PermissionsInfoActivity.class, null);

        assertTrue(gate.isFinishing());
        assertEquals(StartAdActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreementLinksShowTheirTexts() throws Exception {
        Activity gate = start(PermissionsInfoActivity.class, null);
        TextView tv = view(gate, "Permissionsinfo_tv_agreement");
        Spanned text = (Spanned) tv.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        String[] files = {"tt_User_License_Agreement.txt", "tt_Privacy_policy_statement.txt"};
        // Links are expected in order, license first and privacy second, matching the files array
        // index by index.
        assertEquals(files.length, links.length);

        for (int i = 0; i < links.length; i++) {
            links[i].onClick(tv);
            Intent intent = shadowOf(gate).getNextStartedActivity();
            assertEquals(AgreementActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(files[i], intent.getStringExtra("url"));

            // The captured intent is reused so its "url" extra reaches AgreementActivity exactly
            // as the gate sent it.
            Activity agreement = start(AgreementActivity.class, intent);
            // The asset is read from disk relative to the working directory and decoded as UTF-8,
            // and the whole displayed text must equal it.
            String expected = new String(Files.readAllBytes(Paths.get("src/main/assets", files[i])), StandardCharsets.UTF_8);
            assertEquals(expected, ((TextView) view(agreement, "agreement_tv_content")).getText().toString());
        }
    }
}
