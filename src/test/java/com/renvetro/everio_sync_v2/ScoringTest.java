package com.renvetro.everio_sync_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import camera.CameraStandIn;

import com.renvetro.everio_sync_v2.platform.preference.TagPreferenceManager;
import com.renvetro.everio_sync_v2.platform.widget.TagPointButtonsView;
import com.renvetro.everio_sync_v2.platform.widget.TagScoreImageView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Marking and the scoreboard, reached from the monitor's footer with a non-C2R camera in Wi-Fi
 * Direct mode, against the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoringTest {

	/**
	 * ARGB values compared with the board's team backgrounds: HOME starts red and VISITOR blue,
	 * and the colour names "green" and "gold" chosen in editTeam come out as GREEN and GOLD.
	 */
	private static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff008000, GOLD = 0xffffd700;

	private final AppHost host = new AppHost();
	/**
	 * Created in setUp for each test and stopped in tearDown.
	 */
	private CameraStandIn cam;

	@Before
	public void setUp() throws Exception {
		cam = new CameraStandIn().wifiDirect(true).camVer("C3R").start();
		// Set before the tap that starts the direct connection, so that connection already sees
		// it.
		System.setProperty("camera.discovery.addr", "127.0.0.2");
		host.toTopScreen();
		host.click(host.app.getString(R.string.label_mode_direct));
		// The connection is asynchronous, so up to ten seconds of pumping are allowed before the
		// monitor must be on top.
		assertTrue(host.pumpUntil(() -> host.isOnTop(MonitorActivity.class), 10000));
	}

	@After
	public void tearDown() {
		host.close();
		cam.stop();
	}

	@Test
	public void marksAMomentWhileRecording() {
		host.click(R.id.monitor_footer_ibtn_mark);
		assertTrue(host.isOnTop(TagMarkActivity.class));
		// The mark screen first shows the dialog carrying SS336; it is answered before the button
		// is examined.
		ok(R.string.SS336);
		View mark = view(R.id.Button_Mark), timer = view(R.id.RelativeLayout_TimerBase);
		// Hidden while the camera is not recording.
		assertFalse(mark.isShown());

		cam.setRecording(true);
		await(() -> mark.isShown() && mark.isEnabled());
		mark.performClick();
		// The marker's delay shows until the camera's state allows the next one.
		boolean[] delayShown = new boolean[1];
		// delayShown latches once the timer has been seen while the mark is disabled. The
		// condition passes only after that and after the timer has gone again, so a marker that
		// never showed its delay fails by timeout.
		await(() -> (delayShown[0] |= timer.isShown() && !mark.isEnabled())
				&& !timer.isShown() && mark.isShown() && mark.isEnabled());

		// The camera stopped recording before the next state: the marker fails.
		cam.setRecording(false);
		// The button is still enabled from the previous state, so the click reaches a camera that
		// has stopped recording, and SS306 must become the newest dialog's title.
		mark.performClick();
		await(() -> showing(R.string.SS306));

		// The touch pointer is half its 64 dp, and stays so when the screen resumes again.
		host.coverAndUncover();
		assertEquals(Math.round(32 * host.app.getResources().getDisplayMetrics().density),
				view(R.id.ImageView_Pointer).getLayoutParams().width);
	}

	@Test
	public void playsAGame() {
		host.click(R.id.monitor_footer_ibtn_score);
		assertTrue(host.isOnTop(TagScoreBoardActivity.class));
		// GameStart is enabled only once the board has had a camera state.
		await(() -> view(R.id.ImageButton_GameStart).isEnabled());
		assertBoard("HOME", RED, 0, "VISITOR", BLUE, 0);

		// Swap the teams, start recording and the game: the camera learns both teams first.
		tap(R.id.Button_ScoreTable);
		// SS300 opens team selection. Each Button_TeamNameNN opens a list whose row item then
		// picks, while select stays open for the final OK.
		item(host.app.getString(R.string.SS300));
		Dialog select = ShadowDialog.getLatestDialog();
		select.findViewById(R.id.Button_TeamName00).performClick();
		item("VISITOR");
		select.findViewById(R.id.Button_TeamName01).performClick();
		item("HOME");
		ok(select);
		assertBoard("VISITOR", BLUE, 0, "HOME", RED, 0);
		tap(R.id.ImageButton_Rec);
		await(cam::isRecording);
		tap(R.id.ImageButton_GameStart);
		await(() -> view(R.id.ImageButton_GameEnd).isEnabled());

		// With the default points, button 2 adds 3 and button 1 adds 2, as the awaited scores
		// show.
		point(0, 2);
		await(() -> score(0) == 3);
		point(1, 1);
		await(() -> score(1) == 2);
		// The score table dialog takes a typed score; here 7 replaces team 0's 3.
		tap(R.id.Button_ScoreTable);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_Score00)).setText("7");
		ok(ShadowDialog.getLatestDialog());
		await(() -> score(0) == 7);
		// Undo asks with SS324 and takes back the typed 7, so team 0 returns to 3.
		tap(R.id.ImageButton_Undo);
		ok(R.string.SS324);
		await(() -> score(0) == 3);
		// A marker is then the newest entry: undo takes it back and leaves the scores.
		tap(R.id.ImageButton_Mark);
		tap(R.id.ImageButton_Undo);
		ok(R.string.SS324);
		// Undo enabling again shows the marker undo has finished; the scores must be unchanged.
		await(() -> view(R.id.ImageButton_Undo).isEnabled());
		assertBoard("VISITOR", BLUE, 3, "HOME", RED, 2);

		// A rotation keeps names and scores; the colours come back with the camera's next state.
		host.rotate("land");
		// Read before awaiting anything, so names and scores must survive the activity's
		// recreation on their own.
		assertEquals(List.of("VISITOR", "HOME", 3, 2), List.of(text(R.id.TextView_TeamName00),
				text(R.id.TextView_TeamName01), score(0), score(1)));
		// The team background stays null until the camera's next state paints it.
		await(() -> view(R.id.View_TeamBackground01).getBackground() != null);
		assertBoard("VISITOR", BLUE, 3, "HOME", RED, 2);

		// Game end leaves the camera recording unless "pause recording" is checked.
		endGame(false);
		// Unchecked pause: the camera is still recording after the game ends.
		assertTrue(cam.isRecording());
		tap(R.id.ImageButton_GameStart);
		await(() -> view(R.id.ImageButton_GameEnd).isEnabled());
		// A new game starts from 0.
		assertEquals(0, score(0));
		endGame(true);
		await(() -> !cam.isRecording());
	}

	@Test
	public void teamListKeepsNamesAsTyped() {
		host.click(R.id.monitor_footer_ibtn_score);
		teamList();
		// Only the two built-in teams at first.
		assertEquals(List.of("HOME", "VISITOR"), rows());
		// The names read clearly on the screen's background.
		TypedValue background = new TypedValue();
		// With resolveRefs set to true, a reference is followed, so data holds the colour itself.
		host.top().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		int name = ((TextView) ((ViewGroup) view(android.R.id.list)).getChildAt(0)).getCurrentTextColor();
		// Color.luminance returns 0 to 1; a gap over 0.5 means, for example, dark text on a light
		// background.
		assertTrue(Math.abs(Color.luminance(name) - Color.luminance(background.data)) > 0.5);
		// The first two teams stay.
		item("HOME");
		// Delete is disabled for HOME.
		assertFalse(view(R.id.Button_Delete).isEnabled());
		host.back();

		host.click(R.id.ImageButton_Add);
		// Save is disabled on a blank new team.
		assertFalse(view(R.id.Button_Save).isEnabled());
		// The apostrophe checks that a name is stored and shown as typed.
		editTeam("O'Neil", "green");
		assertEquals(List.of("HOME", "VISITOR", "O'Neil"), rows());
		host.back();
		tap(R.id.Button_ScoreTable);
		item(host.app.getString(R.string.SS300));
		Dialog select = ShadowDialog.getLatestDialog();
		select.findViewById(R.id.Button_TeamName00).performClick();
		item("O'Neil");
		ok(select);
		assertBoard("O'Neil", GREEN, 0, "VISITOR", BLUE, 0);

		// Renamed and recoloured, the team stays the board's choice.
		teamList();
		item("O'Neil");
		// The team screen lists each label above its current value: SS301 above the name, SS299
		// above the colour.
		assertEquals(List.of(host.app.getString(R.string.SS301), "O'Neil", host.app.getString(R.string.SS299), "green"),
				LaunchTest.texts(view(android.R.id.list)));
		editTeam("Lions' Den", "gold");
		// Editing replaces the row rather than adding one, so the list keeps three entries.
		assertEquals(List.of("HOME", "VISITOR", "Lions' Den"), rows());
		host.back();
		// The board keeps the edited team selected and shows its new name and colour.
		assertBoard("Lions' Den", GOLD, 0, "VISITOR", BLUE, 0);

		teamList();
		item("Lions' Den");
		host.click(R.id.Button_Delete);
		assertEquals(List.of("HOME", "VISITOR"), rows());
		host.back();
		// Deleting the team the board shows puts HOME back in the first slot.
		assertBoard("HOME", RED, 0, "VISITOR", BLUE, 0);
	}

	@Test
	public void scoreSettingsReachTheBoard() {
		host.click(R.id.monitor_footer_ibtn_score);
		host.click(host.app.getString(R.string.label_score_setting));
		item(host.app.getString(R.string.SS312));
		// The label_nob02 choice leaves two of the three point buttons shown, as checked at the
		// end.
		host.click(host.app.getString(R.string.label_nob02));
		((TagPointButtonsView) view(R.id.TagPointButtonsView_Point)).getPointButton(0).performClick();
		host.pump();
		// Turned with the point dialog open, its OK still sets the button's point.
		host.rotate("land");
		enter("5");
		host.click(host.app.getString(R.string.SS16));
		assertTrue(host.isOnTop(TagSettingTopActivity.class));
		host.rotate("port");
		item(host.app.getString(R.string.pref_title_tag_wallpaper));
		// The wallpaper list's row at index 2 selects back_score03_p as the board background.
		itemAt(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AbsListView.class), 2);
		// Tapped once; the preference read at the end must be false.
		item(host.app.getString(R.string.pref_title_tag_overwrite_mark));
		item(host.app.getString(R.string.pref_title_help));
		// Help opens on its score page, passed as the EXTRA_PAGE extra.
		assertEquals(HelpActivity.PAGE_SCORE, host.top().getIntent().getIntExtra(HelpActivity.EXTRA_PAGE, -1));
		host.back();
		// Two backs: one leaves help, one leaves the settings top for the board.
		host.back();

		assertTrue(host.isOnTop(TagScoreBoardActivity.class));
		for (int frame : new int[] { R.id.TagPointButtonsView_PointFrame00, R.id.TagPointButtonsView_PointFrame01 }) {
			TagPointButtonsView buttons = (TagPointButtonsView) view(frame);
			assertEquals(List.of(true, true, false), List.of(buttons.getPointButton(0).isShown(),
					buttons.getPointButton(1).isShown(), buttons.getPointButton(2).isShown()));
			// Button 0 took 5 from the dialog; button 1 keeps 2.
			assertEquals(List.of(5, 2), List.of(buttons.getPoint(0), buttons.getPoint(1)));
		}
		assertEquals(R.drawable.back_score03_p,
				shadowOf(view(R.id.RelativeLayout_Background).getBackground()).getCreatedFromResId());
		assertFalse(TagPreferenceManager.getIsOverwriteMark(host.app));
	}

	/** Opens the team list from the board's team options. */
	private void teamList() {
		tap(R.id.Button_ScoreTable);
		item(host.app.getString(R.string.SS302));
		// SS302 among the team options opens TagSettingTeamListActivity.
		assertTrue(host.isOnTop(TagSettingTeamListActivity.class));
	}

	/** Types the name, picks the colour and saves, on the team screen. */
	private void editTeam(String name, String color) {
		item(host.app.getString(R.string.SS301));
		enter(name);
		item(host.app.getString(R.string.SS299));
		item(color);
		// Saving returns to the team list.
		host.click(R.id.Button_Save);
		assertTrue(host.isOnTop(TagSettingTeamListActivity.class));
	}

	/** Types into the newest dialog's text field and answers OK. */
	private void enter(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		// find returns the first EditText in depth-first order, so the dialog's text field must be
		// the first one found.
		find(d.getWindow().getDecorView(), EditText.class).setText(text);
		ok(d);
	}

	private List<String> rows() {
		return LaunchTest.texts(view(android.R.id.list));
	}

	private void endGame(boolean pauseRecording) {
		tap(R.id.ImageButton_GameEnd);
		// The game-end dialog carries the SS478 checkbox that decides whether recording pauses.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		CheckBox pause = find(d.getWindow().getDecorView(), CheckBox.class);
		assertEquals(host.app.getString(R.string.SS478), pause.getText().toString());
		pause.setChecked(pauseRecording);
		ok(d);
		// GameStart enabling again marks the end of the game.
		await(() -> view(R.id.ImageButton_GameStart).isEnabled());
	}

	private void assertBoard(String name0, int color0, int score0, String name1, int color1, int score1) {
		assertEquals(List.of(name0, name1), List.of(text(R.id.TextView_TeamName00), text(R.id.TextView_TeamName01)));
		// color reads a GradientDrawable's single colour; a background of another type throws
		// ClassCastException.
		assertEquals(List.of(color0, color1), List.of(color(R.id.View_TeamBackground00), color(R.id.View_TeamBackground01)));
		assertEquals(List.of(score0, score1), List.of(score(0), score(1)));
	}

	/** Taps the team's point button (0-3) once the board enables it. */
	private void point(int team, int button) {
		// Team 0 uses frame 00 and any other value uses frame 01.
		TagPointButtonsView buttons = (TagPointButtonsView) view(team == 0
				? R.id.TagPointButtonsView_PointFrame00 : R.id.TagPointButtonsView_PointFrame01);
		View b = buttons.getPointButton(button);
		await(() -> b.isShown() && b.isEnabled());
		b.performClick();
		host.pump();
	}

	private int score(int team) {
		return ((TagScoreImageView) view(team == 0 ? R.id.TagScoreImageView_Score00 : R.id.TagScoreImageView_Score01)).getScore();
	}

	private int color(int id) {
		// getColor returns a ColorStateList, whose default colour is the plain fill.
		return ((GradientDrawable) view(id).getBackground()).getColor().getDefaultColor();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private View view(int id) {
		// Always looked up on the current top activity, so after a rotation or a new screen the
		// lookup finds the live views.
		return host.top().findViewById(id);
	}

	/** Taps a control of the top screen once it is enabled. */
	private void tap(int id) {
		// view(id) is looked up again on every poll, so a recreated screen is still found.
		await(() -> view(id).isShown() && view(id).isEnabled());
		host.click(id);
	}

	private void await(BooleanSupplier cond) {
		assertTrue(host.pumpUntil(cond, 20000));
	}

	private boolean showing(int title) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// String.valueOf turns a null title into "null", so a dialog without a title compares
		// unequal instead of throwing.
		return d != null && d.isShowing() && host.app.getString(title).equals(String.valueOf(shadowOf(d).getTitle()));
	}

	/** Answers OK to the dialog that shows this text as its message or title. */
	private void ok(int text) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The text may be the dialog's message or title, since every text under the decor view is
		// searched.
		assertTrue(LaunchTest.texts(d.getWindow().getDecorView()).contains(host.app.getString(text)));
		ok(d);
	}

	private void ok(Dialog d) {
		// Fails if the dialog was already dismissed.
		assertTrue(d.isShowing());
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	/** Taps the row showing this text in the newest dialog's list or the top screen's list. */
	private void item(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		// When the latest dialog is missing or dismissed, the top screen's list is searched.
		View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : host.top().getWindow().getDecorView();
		AbsListView list = find(root, AbsListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds each row anew, so rows not on screen are
			// searched too.
			if (LaunchTest.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				itemAt(list, i);
				return;
			}
		}
		// Reached only when no row shows the text.
		fail("no row shows " + text);
	}

	private void itemAt(AbsListView list, int i) {
		// The click gets a freshly built row view, its position and the id the list reports for
		// it.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
		host.pump();
	}

	/**
	 * Depth-first: the view itself counts, and the first match wins; null means none was found.
	 */
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
