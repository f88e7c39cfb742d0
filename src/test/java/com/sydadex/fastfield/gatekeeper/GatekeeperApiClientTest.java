/*
 * Runs GatekeeperApiClient against StandInServer in the same JVM. One test covers the sign-in
 * outcomes: a rejected password, the two-factor prompts and a plain success. The other walks a
 * whole job: reading the library, changing a dispatch's status, a file round trip, and a submitted
 * result with its PDF report. Both tests use the shared client singleton, and the second signs in
 * as ann before anything else. Her user id 7 and account id 3 from that sign-in are passed again
 * to the later calls, and the checks read server state back through StandInServer's static
 * getters.
 */
package com.sydadex.fastfield.gatekeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sydadex.fastfield.AppTestSupport;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import server.StandInServer;

/**
 * The server client against the stand-in server running in this JVM: sign-in, the library,
 * dispatches, a media upload, a submitted result and its PDF report.
 */
public class GatekeeperApiClientTest extends AppTestSupport {

    private final Context context = RuntimeEnvironment.getApplication();
    private final GatekeeperApiClient client = GatekeeperApiClient.getInstance();

    @Test
    public void signIn() throws Exception {
        // A rejected password must surface as a GatekeeperException carrying 401; if authenticate
        // returns instead, fail stops the test.
        try {
            client.authenticate("ann", "wrong", null, false, context);
            fail("wrong password accepted");
        } catch (GatekeeperException e) {
            assertEquals(401, e.getStatusCode());
        }

        // tom has SMS two-factor: no code and the wrong code "000000" both leave the result at
        // ACCOUNT_NEED_TWOFACTOR, while "123456" yields 200.
        AuthenticateResult needCode = client.authenticate("tom", "secret", null, false, context);
        assertEquals(LibraryUtils.ACCOUNT_NEED_TWOFACTOR, needCode.getCode());
        assertTrue(needCode.isHasSms());
        assertEquals(LibraryUtils.ACCOUNT_NEED_TWOFACTOR, client.authenticate("tom", "secret", "000000", false, context).getCode());
        assertEquals(200, client.authenticate("tom", "secret", "123456", false, context).getCode());

        // ann has no second factor, so one call returns her ids and stores the session token in
        // GlobalState, which the client then reports as valid.
        AuthenticateResult ann = client.authenticate("ann", "secret", null, false, context);
        assertEquals(7, ann.getUserId());
        assertEquals(3, ann.getAccountId());
        assertEquals(ann.getSessionToken(), GlobalState.getInstance().getSessionToken());
        assertTrue(client.isSessionTokenValid());
    }

    @Test
    public void formsDispatchesSubmissionAndReport() throws Exception {
        client.authenticate("ann", "secret", null, false, context);

        // Form 1001 heads the list, and the full form and the version-only call must agree with
        // that entry.
        ArrayList<FormSimple> forms = client.formSimpleListRetrieve();
        assertEquals(1001, forms.get(0).getFormId());
        Form form = client.formRetrieveById("1001", true);
        assertEquals(forms.get(0).getFormName(), form.getFormName());
        assertEquals(form.getVersion(), client.formVersionRetrieveById("1001"));

        ArrayList<FormDispatch> dispatches = client.formDispatchListRetrieve();
        assertEquals(2, dispatches.size());
        // User 7 moves dispatch 501 to started, and the test reads it back from the server's own
        // record as "Started".
        client.updateFormDispatchStatus(7, 501, Constants.DISPATCH_STATUS_STARTED);
        assertEquals("Started", StandInServer.getDispatchStatus(501));
        Form dispatched = client.formDispatchRetrieveById(501, true);
        assertEquals(501, dispatched.getDispatchId());

        // The bytes begin with the JPEG start marker; mkdirs comes first because FileOutputStream
        // cannot create the missing upload folder.
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5};
        File dir = new File(context.getCacheDir(), "upload");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "photo_1.jpg"))) {
            out.write(photo);
        }
        // The upload parameters are fetched once and used again for the result; the server keeps
        // the uploaded file under the "media/" key.
        JSONObject auth = client.mediaAmazonUploadAuthParamsAll();
        client.mediaAmazonUploadFile(3, auth, dir.getPath(), "photo_1.jpg", GatekeeperApiClient.UploadFileType.MEDIA, false);
        assertArrayEquals(photo, StandInServer.getMedia().get("media/photo_1.jpg"));
        // A separate download folder makes the comparison read the bytes that came back, not the
        // file that was sent.
        File back = new File(context.getCacheDir(), "download");
        client.mediaDownloadFile(client.mediaAmazonDownloadUrl("photo_1.jpg"), back.getPath(), "photo_1.jpg");
        assertArrayEquals(photo, Files.readAllBytes(new File(back, "photo_1.jpg").toPath()));

        // The submission id on the form and in the values match; submitting then completes
        // dispatch 501 and lists the photo in the kept submission's media.
        dispatched.setSubmissionId("sub-test-1");
        JSONObject values = new JSONObject()
                .put("formId", 1001).put("formName", form.getFormName()).put("submissionId", "sub-test-1").put("dispatchId", 501)
                .put("data", new JSONObject().put("inspector", "Ann Lee").put("photo", "photo_1.jpg"));
        assertTrue(client.formResultCreate(dispatched, auth, values, null, 7, 3));
        assertEquals("Completed", StandInServer.getDispatchStatus(501));
        assertEquals("photo_1.jpg", StandInServer.getSubmissions().get("sub-test-1").getAsJsonArray("media").get(0).getAsString());

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // The stream is copied fully in 4096-byte chunks; ISO-8859-1 maps each byte to one char,
        // so the PDF header and the "Tj" text operators can be searched as a string.
        try (InputStream in = client.generatePDF("sub-test-1")) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                pdf.write(buffer, 0, n);
        }
        String text = new String(pdf.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-1.4"));
        assertTrue(text.contains("(inspector: Ann Lee) Tj"));
        assertTrue(pdf.size() >= LibraryUtils.MIN_PDF_SIZE);
    }
}
