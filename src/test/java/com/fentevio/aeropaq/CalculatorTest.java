/*
 * Tests the freight calculator section against the courier server the tests run. Each case signs
 * in, opens the receptions screen and swaps CalculadoraFragment into the content frame. It then
 * types pounds and a declared value, taps calculate and reads back the result rows. Rows are bound
 * by hand into fresh view holders, so the assertions do not depend on what the RecyclerView has
 * laid out. The cases cover the exchange-rate label, the result lists for declared values of 150
 * and 300, the fill-in dialog and the no-connection toast.
 */
package com.fentevio.aeropaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fentevio.aeropaq.fragments.CalculadoraFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(Host.Runner.class)
public class CalculatorTest {

    private ContentActivity content;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.signedIn();
        content = ReceptionsTest.receptions();
        // commitNow makes the fragment's views exist before enter or calculate looks them up.
        content.getSupportFragmentManager().beginTransaction().replace(R.id.ecrFrameContent, new CalculadoraFragment()).commitNow();
    }

    private void enter(String pounds, String value) {
        ((TextView) content.findViewById(R.id.ecrInpLibCal)).setText(pounds);
        ((TextView) content.findViewById(R.id.ecrInpValCal)).setText(value);
    }

    private RecyclerView calculate() {
        content.findViewById(R.id.ecrBtnCalcular).performClick();
        RecyclerView rows = content.findViewById(R.id.ecrRowCalContent);
        // Waits for both the visible results container and an attached adapter, since the app's
        // threads post the server's answer to the main looper.
        Host.waitFor(() -> content.findViewById(R.id.ecrContentCal).getVisibility() == View.VISIBLE && rows.getAdapter() != null);
        return rows;
    }

    private static View row(RecyclerView rows, int position) {
        // Builds and binds a holder directly so any position can be read; view type 0 is used for
        // every row.
        RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String cell(RecyclerView rows, int position, int id) {
        return ReceptionsTest.text(row(rows, position), id);
    }

    @Test
    public void rateShows() {
        TextView rate = content.findViewById(R.id.ecrTasa);
        Host.waitFor(() -> rate.getText().length() > 0);
        // The label is the string resource, a space, then the rate: 58.92 here.
        assertEquals(content.getString(R.string.tasa_string) + " 58.92", rate.getText().toString());
    }

    @Test
    public void valueUpTo200GivesFreightAndTheGrandTotal() {
        enter("3", "150");
        RecyclerView rows = calculate();

        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("FLETE P01-000001", cell(rows, 0, R.id.ecrRenglonRes));
        // Amounts are compared as displayed text with a comma for decimals: 7,5 subtotal and 8,85
        // total on the freight row.
        assertEquals("7,5", cell(rows, 0, R.id.ecrSubTotalRes));
        assertEquals("8,85", cell(rows, 0, R.id.ecrTotalRes));
        assertEquals("FLETE AEROPAQ + IMPUESTOS", cell(rows, 2, R.id.ecrRenglonRes));
        assertEquals("RD$10,03", cell(rows, 2, R.id.ecrTotalRes));
        // The grand total in the last row is drawn in the primary colour.
        assertEquals(content.getColor(R.color.colorPrimary), ((TextView) row(rows, 2).findViewById(R.id.ecrTotalRes)).getCurrentTextColor());
    }

    @Test
    public void valueAbove200AddsTheArticlesCustoms() {
        enter("80", "300");
        // A value of 300 reveals the article picker as soon as it is typed, before any
        // calculation.
        assertEquals(View.VISIBLE, content.findViewById(R.id.ecrContentQueEs).getVisibility());
        // Repeating the click inside waitFor lets the main looper run between attempts, until the
        // latest dialog shows a list to pick from.
        Host.waitFor(() -> {
            content.findViewById(R.id.ecrInpQueCal).performClick();
            return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null;
        });
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Host.idle();
        assertEquals("Ropa y calzado", ((TextView) content.findViewById(R.id.ecrInpQueCal)).getText().toString());

        RecyclerView rows = calculate();

        // Five rows instead of three: row 2 is the duty on the chosen article and row 4 the grand
        // total.
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("FLETE P01-000002", cell(rows, 0, R.id.ecrRenglonRes));
        assertEquals("GRAVAMEN ROPA Y CALZADO", cell(rows, 2, R.id.ecrRenglonRes));
        assertEquals("60", cell(rows, 2, R.id.ecrTotalRes));
        assertEquals("64,8", cell(rows, 3, R.id.ecrTotalRes));
        assertEquals("RD$324,22", cell(rows, 4, R.id.ecrTotalRes));
    }

    @Test
    public void noServerShowsNoInternet() throws Exception {
        enter("3", "150");
        // With the server stopped the request fails; the button is enabled again once the app
        // gives up, which is when the toast is checked.
        Host.server.stop();
        try {
            content.findViewById(R.id.ecrBtnCalcular).performClick();
            Host.waitFor(() -> content.findViewById(R.id.ecrBtnCalcular).isEnabled());
            assertTrue(ShadowToast.showedToast(content.getString(R.string.no_internet_alt)));
        } finally {
            // Clearing the field makes Host.start launch a fresh server, since start creates one
            // only when none is held.
            Host.server = null;
            Host.start();
        }
    }

    @Test
    public void missingFieldsOrArticleAskToFillThemIn() {
        // With nothing entered, and again with a value of 300 but no article chosen, the same
        // fill-in dialog appears.
        content.findViewById(R.id.ecrBtnCalcular).performClick();
        assertEquals(content.getString(R.string.llenar_campos), Host.dialogMessage());

        enter("3", "300");
        content.findViewById(R.id.ecrBtnCalcular).performClick();
        assertEquals(content.getString(R.string.llenar_campos), Host.dialogMessage());
    }
}
