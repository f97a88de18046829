/*
 * Checks the spans the app puts on text: links built from a status's mentions, tags and URLs, the
 * clickable-text helper, and the tokenizer that completes mentions. click finds the single
 * clickable span over a piece of text, checks it covers exactly that piece, runs it, and returns
 * the intent the activity recorded. Those intents are then fed to new activities to see which
 * screen they open.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.on.activities.NavbarBaseActivity;
import com.on.android.Conf;
import com.on.fragments.ProfileFragment;
import com.on.fragments.SearchResultsFragment;
import com.on.model.StatusUpdate;
import com.on.model.Tag;
import com.on.utils.ONClickableSpan;
import com.on.utils.SpaceTokenizer;
import com.on.utils.StringUtils;
import com.on.utils.spans.PendingSpan;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Links in statuses and comments (mentions, tags, a support account's URLs) and the profile-detail links.
 */
public class TextLinksTest extends TestBase {

	private static Intent click(TextView view, String linked) {
		Spanned text = (Spanned) view.getText();
		int at = text.toString().indexOf(linked);
		ClickableSpan[] spans = text.getSpans(at, at + linked.length(), ClickableSpan.class);
		assertEquals(1, spans.length);
		assertEquals(at, text.getSpanStart(spans[0]));
		assertEquals(at + linked.length(), text.getSpanEnd(spans[0]));
		spans[0].onClick(view);
		return shadowOf((NavbarBaseActivity) view.getContext()).getNextStartedActivity();
	}

	@Test
	public void statusLinksOpenTheProfileTheTagSearchAndTheUrl() throws Exception {
		JsonObject ann = register("Ann").getAsJsonObject("user");
		signIn(register("Sam"));
		NavbarBaseActivity screen = Robolectric.buildActivity(NavbarBaseActivity.class).setup().get();

		// As the server sends a support account's status with a mention and a tag.
		String json = "{id: 9, status: 'Ask @Ann about #sunset at http://help.example/faq', user: {id: 1, name: 'Support', admin_type: 'SUPPORT'},"
				+ " mentions: [{match: '@Ann', user: " + ann + "}], tags: [{match: '#sunset', tag: {id: 3, tag: 'sunset'}}]}";
		StatusUpdate status = Conf.gson.fromJson(json, StatusUpdate.class);
		List<PendingSpan> spans = new ArrayList<PendingSpan>();
		// Spans for the status's mentions and tags are collected into the list and then applied to
		// the status text.
		StringUtils.populateSpansForText(status.user, status, 0, spans);
		TextView text = new TextView(screen);
		text.setText(StringUtils.getSpannedText(status.status, spans));

		Intent profile = click(text, "@Ann");
		NavbarBaseActivity opened = Robolectric.buildActivity(NavbarBaseActivity.class, profile).setup().get();
		// Done once the opened profile is that of the mentioned account's id.
		waitFor(() -> Conf.currentFragment instanceof ProfileFragment
				&& ((ProfileFragment) Conf.currentFragment).getUser().id == ann.get("id").getAsInt());
		opened.finish();

		Intent search = click(text, "#sunset");
		// The tag link carries the Tag as a serializable extra, with the id given in the JSON.
		assertEquals(3, ((Tag) search.getSerializableExtra("search")).id);
		Robolectric.buildActivity(NavbarBaseActivity.class, search).setup();
		waitFor(() -> Conf.currentFragment instanceof SearchResultsFragment);

		// The URL in the text is linked as well and opens as a VIEW intent for that address.
		Intent browser = click(text, "http://help.example/faq");
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://help.example/faq", browser.getDataString());
	}

	@Test
	public void detailLinksRunTheirSearchAndMentionsCompleteWordByWord() {
		boolean[] ran = { false };
		// The span covers the whole word, 0 to 6 for "Hiking", and clicking it with a null view
		// still runs the action.
		CharSequence link = ONClickableSpan.makeText("Hiking", () -> ran[0] = true);
		ClickableSpan[] spans = ((Spanned) link).getSpans(0, link.length(), ClickableSpan.class);
		assertEquals(0, ((Spanned) link).getSpanStart(spans[0]));
		assertEquals(6, ((Spanned) link).getSpanEnd(spans[0]));
		spans[0].onClick(null);
		assertTrue(ran[0]);

		SpaceTokenizer tokenizer = new SpaceTokenizer();
		// From cursor 12 in "nice pic @jo" the token starts at 9, just after the last space. From
		// 1 in "nice pic" it ends at 4, the first space.
		assertEquals(9, tokenizer.findTokenStart("nice pic @jo", 12));
		assertEquals(4, tokenizer.findTokenEnd("nice pic", 1));
		Spannable mention = new SpannableString("@jo");
		// terminateToken appends a space, and the span on the token survives in the completed
		// text.
		mention.setSpan(new Object(), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		CharSequence completed = tokenizer.terminateToken(mention);
		assertEquals("@jo ", completed.toString());
		assertEquals(1, ((Spanned) completed).getSpans(0, 3, Object.class).length);
	}
}
