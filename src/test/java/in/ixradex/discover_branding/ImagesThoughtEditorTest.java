package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.ixradex.discover_branding.MyDatabase.MODEL_PEXELS;
import in.ixradex.discover_branding.MyDatabase.PexelImage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImagesThoughtEditorTest {
    static final String THOUGHTS = "[{\"text\":\"<b>Dream</b> big\",\"author\":\"A. Kalam\",\"lang\":\"en\",\"tags\":[\"motivation\"]},"
            + "{\"text\":\"Work is worship\",\"author\":\"Gandhi\",\"lang\":\"en\",\"tags\":[\"work\"]},"
            + "{\"text\":\"Karm hi pooja hai\",\"author\":\"Anon\",\"lang\":\"hi\",\"tags\":[\"work\"]}]";

    @Test
    public void aThoughtCardIsRewordedRepaintedFilteredAndSharedAsAnImage() throws Exception {
        FirstPage home = homeWithThoughts(THOUGHTS);
        MODEL_PEXELS pexels = new MODEL_PEXELS(home);
        for (String picture : new String[]{"harbour.png", "sunrise.png"}) {
            PexelImage image = new PexelImage();
            image.setSrc(new JSONObject().put("large", ImagesApp.url(picture)));
            assertTrue(pexels.create(image) > 0);
        }

        ThoughtEditor editor = ImagesApp.open(home, 3, ThoughtEditor.class);
        TextView text = editor.findViewById(R.id.tvThoughtEditor);
        TextView author = editor.findViewById(R.id.tvThoughtEditorAuthor);
        assertEquals(android.text.Html.fromHtml(mCons.getThoughtItemToEdit().getText(), 0).toString(), text.getText().toString());
        assertEquals("Asha Rao", ((TextView) editor.findViewById(R.id.tvThoughtEditorProfileName)).getText().toString());
        assertEquals("9876543210", ((TextView) editor.findViewById(R.id.tvThoughtEditorProfileMobile)).getText().toString());

        chip(editor, R.id.llThoughtEditorCategories, "WORK");
        assertEquals("Work is worship", text.getText().toString());
        editor.findViewById(R.id.btnChangeTextThoughtEditor).performClick();
        assertEquals("Karm hi pooja hai", text.getText().toString());
        assertEquals("-Anon", author.getText().toString());
        chip(editor, R.id.llThoughtEditorLanguageBox, "EN");
        assertEquals("Work is worship", text.getText().toString());
        chip(editor, R.id.llThoughtEditorCategories, "MOTIVATION");
        assertEquals("Dream big", text.getText().toString());
        assertEquals("-A. Kalam", author.getText().toString());

        editor.findViewById(R.id.btnChangeBackgroundThoughtEditor).performClick();
        ImageView background = editor.findViewById(R.id.ivThoughtEditor);
        assertNotNull(ImagesApp.await(() -> background.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth() == 400));
        assertTrue(mCons.getPexelBitmaps().containsKey(ImagesApp.url("harbour.png")));

        Button profile = editor.findViewById(R.id.btnRemoveProfileThoughtEditor);
        profile.performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.rlThoughtEditorProfileBox).getVisibility());
        assertEquals("Add Profile", profile.getText().toString());
        profile.performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rlThoughtEditorProfileBox).getVisibility());
        Button authorButton = editor.findViewById(R.id.btnRemoveAuthorThoughtEditor);
        authorButton.performClick();
        assertEquals(View.GONE, author.getVisibility());
        authorButton.performClick();
        assertEquals(View.VISIBLE, author.getVisibility());

        ArrayList<View> share = new ArrayList<>();
        editor.getWindow().getDecorView().findViewsWithText(share, "Share", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, share.size());
        share.get(0).performClick();
        Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("in.ixradex.discover_branding.ds_fileprovider", stream.getAuthority());
        File card = new File(new File(editor.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "DS_Images"), Uri.parse(stream.toString()).getLastPathSegment());
        assertTrue(card.getName().endsWith(".png"));
        assertEquals(editor.findViewById(R.id.thoughtEditorCard).getWidth(), android.graphics.BitmapFactory.decodeFile(card.getPath()).getWidth());
    }

    @Test
    public void withoutThoughtsTheTileAndTheEditorSaySoAndAnEmptyFilterIsReported() throws Exception {
        mCons.setThoughtList(null);
        mCons.setThoughtItemToEdit(null);
        FirstPage empty = ImagesApp.home();
        ((android.widget.GridView) empty.findViewById(R.id.gvFirstPage)).performItemClick(null, 3, 0);
        assertEquals("Thoughts not found!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(empty).getNextStartedActivity());
        // A notification that lost its thought opens the editor with nothing to edit.
        ThoughtEditor nothing = ImagesApp.start(new Intent(empty, ThoughtEditor.class), ThoughtEditor.class);
        assertEquals("Unable to select!", ShadowToast.getTextOfLatestToast());
        assertTrue(nothing.isFinishing());

        ThoughtEditor editor = ImagesApp.open(homeWithThoughts(THOUGHTS), 3, ThoughtEditor.class);
        chip(editor, R.id.llThoughtEditorLanguageBox, "HI");
        chip(editor, R.id.llThoughtEditorCategories, "MOTIVATION");
        assertEquals("HI thoughts not found with MOTIVATION category", ShadowToast.getTextOfLatestToast());
    }

    /** The thoughts file as the app keeps it (files/THOUGHTS/.thoughts, encrypted); FirstPage prepares the list. */
    static FirstPage homeWithThoughts(String thoughts) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new ExtraFunctions(context).saveOrEditLocalFile("THOUGHTS", ".thoughts", MFunctions.encrypt(thoughts), false));
        FirstPage home = ImagesApp.home();
        assertNotNull(ImagesApp.await(() -> mCons.getThoughtList() != null && mCons.getThoughtList().size() == 3));
        return home;
    }

    private static void chip(ThoughtEditor editor, int box, String label) {
        LinearLayout chips = editor.findViewById(box);
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView chip = chips.getChildAt(i).findViewById(R.id.tvThoughtCardText);
            if (chip.getText().toString().equals(label)) {
                chip.performClick();
                return;
            }
        }
        throw new AssertionError("no chip " + label);
    }
}
