/*
 * Robolectric tests of the receptions screen and the screens it opens: the filter dialog, the
 * tracking page, detail and history, the payment and post-check-in forms, the card and the banner.
 * They run against the server held in Host.server, after Host.start and Host.signedIn. Each test
 * builds a fresh ContentActivity through receptions(), which returns only once the list has rows.
 * The test then clicks views along one path and takes the activity that path starts with
 * Host.follow. Expected dates are computed from today because CourierServer keeps each date as a
 * count of days back.
 */
package com.fentevio.aeropaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(Host.Runner.class)
@Config(shadows = Host.PostingWebView.class)
public class ReceptionsTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.signedIn();
    }

    /**
     * The receptions list; SoftLoginTest reads its preview through this too, since the preview's
     * list has the same id.
     */
    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.ecrContentRecepciones);
    }

    /**
     * Returns only after the list has an adapter and at least one laid-out child, so callers can
     * read rows at once; getChildCount counts laid-out rows, not adapter items.
     */
    static ContentActivity receptions() {
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class).setup().get();
        Host.waitFor(() -> list(content).getAdapter() != null && list(content).getChildCount() > 0);
        return content;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The date daysAgo days before today in dd/MM form, the form the list and the detail show.
     */
    private static String dayMonth(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd/MM"));
    }

    /**
     * Relies on the filter dialog being the latest dialog shown; its window's root view is where
     * the date, tracking and button views are looked up.
     */
    private static View filter(Activity content) {
        content.findViewById(R.id.ecrShowFiltro).performClick();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void listShowsTheClientsReceptions() {
        RecyclerView list = list(receptions());

        // The item count covers all receptions, while only laid-out children can be read, so the
        // checks below stay on the first rows.
        assertEquals(3, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals(dayMonth(40), text(first, R.id.ecrFechaRec));
        assertEquals("R000101", text(first, R.id.ecrCodeRec));
        assertEquals("3", text(first, R.id.ecrPesaRec));
        assertEquals("DISPONIBLE", text(first, R.id.ecrStatusRec));
        assertEquals(40, ((ProgressBar) list.getChildAt(1).findViewById(R.id.ecrProRec)).getProgress());
    }

    @Test
    public void dateFilterNarrowsTheList() {
        ContentActivity content = receptions();
        View dialog = filter(content);

        // Pressed before any date is chosen, the filter must refuse with seleccionar_fechas
        // instead of querying.
        dialog.findViewById(R.id.ecrBtnFiltro).performClick();
        assertEquals(content.getString(R.string.seleccionar_fechas), Host.dialogMessage());

        dialog.findViewById(R.id.ecrFiltroDesdeInput).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate from = LocalDate.now().minusDays(15);
        // DatePicker months run 0 to 11, hence getMonthValue() - 1. The from date is 15 days back,
        // so the 40-day-old first reception falls before it and the list should drop from three
        // rows to two.
        picker.updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Waits until the from field shows the chosen date; pressing filter while it is still
        // empty would only bring the error back.
        Host.waitFor(() -> text(dialog, R.id.ecrFiltroDesdeInput).length() > 0);
        dialog.findViewById(R.id.ecrBtnFiltro).performClick();

        Host.waitFor(() -> list(content).getAdapter().getItemCount() == 2);
    }

    @Test
    public void trackingNumberOpensItsPage() {
        View dialog = filter(receptions());

        // With the tracking field empty, the button must show tracking_error.
        dialog.findViewById(R.id.ecrBtnTracking).performClick();
        assertEquals(Host.context().getString(R.string.tracking_error), Host.dialogMessage());

        ((TextView) dialog.findViewById(R.id.ecrTrackingNumber)).setText("1Z999AA10123456784");
        dialog.findViewById(R.id.ecrBtnTracking).performClick();
        // The entered number must go unchanged into the id parameter of the URL that
        // TrackingActivity loads.
        assertEquals("https://portal.example/lg-es/ut/Estatus.aspx?id=1Z999AA10123456784",
                Host.loadedUrl(Host.follow(TrackingActivity.class)));
    }

    @Test
    public void rowOpensTheDetailAndItsHistory() {
        // Row 0 is reception R000101, the available one with a total and a tracking number.
        list(receptions()).getChildAt(0).findViewById(R.id.ecrRowRec).performClick();
        DetalleActivity detail = Host.follow(DetalleActivity.class);

        assertEquals("R000101", text(detail.getWindow().getDecorView(), R.id.ecrLinRecRes));
        assertEquals("1Z999AA10123456784", text(detail.getWindow().getDecorView(), R.id.ecrLinTraRes));
        assertEquals(dayMonth(40), text(detail.getWindow().getDecorView(), R.id.ecrLinFecRes));
        assertEquals("AMAZON", text(detail.getWindow().getDecorView(), R.id.ecrLinSupRes));
        // The total is expected with a dot for thousands and a comma for decimals after the
        // currency prefix.
        assertEquals("RD$1.250,75", text(detail.getWindow().getDecorView(), R.id.ecrDesTotRes));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ecrLinearTotal).getVisibility());

        detail.goHistorial(null);
        HistorialActivity history = Host.follow(HistorialActivity.class);
        RecyclerView steps = history.findViewById(R.id.ecrContentHistorial);
        // The history has its own list, awaited the same way as the receptions'.
        Host.waitFor(() -> steps.getAdapter() != null && steps.getChildCount() > 0);
        assertEquals(4, steps.getAdapter().getItemCount());
        assertEquals("ALMACEN MIAMI", text(steps.getChildAt(0), R.id.ecrEstadoHistorial));
        // A step's time is its ISO date (yyyy-MM-dd, as LocalDate.toString gives) plus hour and
        // minute. The first step, 45 days back, is five days older than the reception's own date.
        assertEquals(LocalDate.now().minusDays(45) + " 10:12", text(steps.getChildAt(0), R.id.ecrFechaHistorial));
    }

    @Test
    public void receptionInTransitHasNoTotalNorTracking() {
        list(receptions()).getChildAt(1).findViewById(R.id.ecrRowRec).performClick();
        DetalleActivity detail = Host.follow(DetalleActivity.class);

        // Row 1 is in transit, so the tracking field falls back to str_no_disponible. The total
        // block is GONE, taken out of the layout rather than just hidden.
        assertEquals(detail.getString(R.string.str_no_disponible), text(detail.getWindow().getDecorView(), R.id.ecrLinTraRes));
        assertEquals(View.GONE, detail.findViewById(R.id.ecrLinearTotal).getVisibility());
    }

    @Test
    public void detailCopiesPaysAndPostChecksIn() {
        list(receptions()).getChildAt(0).findViewById(R.id.ecrRowRec).performClick();
        DetalleActivity detail = Host.follow(DetalleActivity.class);

        // copyText takes the view whose text it copies; the clipboard's first item must then hold
        // the tracking number.
        detail.copyText(detail.findViewById(R.id.ecrLinTraRes));
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1Z999AA10123456784", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        detail.goPay(null);
        Host.follow(PayActivity.class);
        assertEquals(PayActivity.URL, Host.PostingWebView.url);
        // The credentials go in the form-encoded POST body. %26 is the encoded & inside the
        // password, which unencoded would split the field in two.
        assertEquals("UrlID=pagos&mn=0&UsuarioID=AP1001&UsuarioPW=clave%261001", Host.PostingWebView.data);

        // PostingWebView's static fields hold the last post, so the post-check-in call must
        // replace the pagos form with the postalerta one.
        detail.goPostCheckin(null);
        Host.follow(PostCheckinActivity.class);
        assertEquals("UrlID=postalerta&mn=0&UsuarioID=AP1001&UsuarioPW=clave%261001", Host.PostingWebView.data);
    }

    @Test
    public void cardShowsTheBarcodeAndIsActive() {
        receptions().findViewById(R.id.ecrShowCard).performClick();
        CardActivity card = Host.follow(CardActivity.class);

        // The barcode image must be set and the client id shown under it; the activo title is
        // awaited rather than read at once.
        assertNotNull(((ImageView) card.findViewById(R.id.ecrImgBarCode)).getDrawable());
        assertEquals("AP1001", text(card.getWindow().getDecorView(), R.id.ecrTitleBarCode));
        Host.waitFor(() -> card.getString(R.string.activo).equals(String.valueOf(card.getSupportActionBar().getTitle())));
    }

    @Test
    public void openingTheReceptionsRegistersTheDevice() throws Exception {
        // With the server stopped the device registration can't succeed, but the activity must
        // still open.
        Host.server.stop();
        try {
            Robolectric.buildActivity(ContentActivity.class).setup();
            // No event marks the failure, so the check waits a fixed second and then expects no
            // registration.
            long failed = System.currentTimeMillis() + 1000;
            Host.waitFor(() -> System.currentTimeMillis() > failed);
            assertFalse(Host.registered());
        } finally {
            Host.server = null;
            Host.start();
        }

        Robolectric.buildActivity(ContentActivity.class).setup();
        Host.waitFor(Host::registered);
        // The token the app stored must equal what register.php recorded; the server's devices map
        // keeps one token per client id.
        String token = Host.context().getSharedPreferences("notifyStorage", 0).getString("notifyStorage", "");
        assertEquals(token, Host.server.devices.get("AP1001"));
    }

    @Test
    public void bannerShowsAndOpensItsLink() {
        ImageView banner = receptions().findViewById(R.id.ecrBannerAD);
        Host.waitFor(() -> banner.getDrawable() != null);

        banner.performClick();
        // Clicking the banner must start a VIEW intent at its link.
        Intent link = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.parcelco.example/cdn/m/bannerlink/", link.getDataString());
    }

    @Test
    public void unknownSessionHasNoPackages() {
        // CourierServer answers every call with an empty result for a session id it never opened,
        // and the app must report that as sin_paquetes.
        Host.context().getSharedPreferences("userInfo", 0).edit().putString("sessionID", "expired").commit();
        Robolectric.buildActivity(ContentActivity.class).setup();

        // Waits for any toast, then checks that sin_paquetes was among those shown.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.showedToast(Host.context().getString(R.string.sin_paquetes)));
    }
}
