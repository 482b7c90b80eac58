package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: a signed-in user asks the poster a question on a cPro listing (Questions_cPro, from the
 * listing's questions button); the poster, signed in, sees it with a Reply button and answers;
 * the answer then shows to the one who asked.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest
{
	static final String QUESTION = "Is the frame aluminium or steel?";
	static final String ANSWER = "Aluminium, with a steel fork.";

	@Test
	public void askAQuestionThePosterAnswersAndTheAnswerShows() throws Exception
	{
		Activity main = PostAnAdTest.startSignedIn("carla", PostAnAdTest.TORONTO);
		SearchResults_cPro results = PostAnAdTest.search(main, "Toronto", "Toronto, ON");
		assertTrue(ClassicSearchTest.waitForText(results, "Road bike, 54cm frame"));

		Questions_cPro questions = openQuestions(results);
		ClassicSearchTest.type(questions.findViewById(R.id.questionText), QUESTION);
		ClassicSearchTest.tap(questions.findViewById(R.id.postButton));
		assertTrue(ClassicSearchTest.waitForText(questions, QUESTION));

		// the poster answers
		SignUpLoginTest.accountMenu(main, "Sign out");
		PostAnAdTest.signIn(main, "alice");
		questions = openQuestions(results);
		assertTrue(ClassicSearchTest.waitForText(questions, QUESTION));
		View row = row(questions, QUESTION);
		ClassicSearchTest.tap(CProSearchTest.scrolledTo(row.findViewById(R.id.replyButton)));
		ClassicSearchTest.type(CProSearchTest.scrolledTo(row.findViewById(R.id.replyText)), ANSWER);
		Dialog before = ShadowDialog.getLatestDialog();
		ClassicSearchTest.tap(CProSearchTest.scrolledTo(row.findViewById(R.id.sendReplyButton)));
		SignUpLoginTest.waitFor(() -> ShadowDialog.getLatestDialog() != before);
		assertEquals("Thank you for answering this question.", SignUpLoginTest.dialogText(ShadowDialog.getLatestDialog()));

		// the one who asked sees the answer
		SignUpLoginTest.accountMenu(main, "Sign out");
		PostAnAdTest.signIn(main, "carla");
		questions = openQuestions(results);
		assertTrue(ClassicSearchTest.waitForText(questions, QUESTION));
		row = row(questions, QUESTION);
		assertEquals(View.VISIBLE, row.findViewById(R.id.answerBlock).getVisibility());
		assertEquals(ANSWER, ((TextView) row.findViewById(R.id.answerText)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.replyButton).getVisibility());
	}

	/** Opens alice's "Road bike" listing from the results and its questions. */
	static Questions_cPro openQuestions(SearchResults_cPro results) throws Exception
	{
		ClassicSearchTest.click(results, "Road bike, 54cm frame");
		CProListingDisplay listing = CProSearchTest.opened(results, CProListingDisplay.class);
		SignUpLoginTest.waitFor(() -> listing.findViewById(R.id.questions).isEnabled());
		ClassicSearchTest.tap(CProSearchTest.scrolledTo(listing.findViewById(R.id.questions)));
		return CProSearchTest.opened(listing, Questions_cPro.class);
	}

	/** The question row (a child of the questions table) that shows the text. */
	static View row(Questions_cPro questions, String text)
	{
		ViewGroup table = (ViewGroup) questions.findViewById(R.id.questionsTableBlock);
		for (int i = 0; i < table.getChildCount(); i++)
			if (ClassicSearchTest.find(table.getChildAt(i), text) != null)
				return table.getChildAt(i);
		throw new AssertionError("no question " + text + " in " + AppLauncher.texts(table));
	}
}
