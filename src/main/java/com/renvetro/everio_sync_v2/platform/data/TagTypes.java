/*
 * Holds TagStatus, a plain field bag of the scoreboard state that can cross a Parcel. Its parcel
 * format puts all booleans in one array and all ints in another, then the strings and string
 * arrays in fixed order. The reading constructor takes values from those arrays by position. So a
 * new field must go at the same position in both writeToParcel and TagStatus(Parcel), and every
 * index after it shifts.
 */
package com.renvetro.everio_sync_v2.platform.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Types shared by the tag (scoring) screens and TagActionHandler.
 */
public class TagTypes {

	/**
	 * One snapshot of the camera's game state as TagActionHandler builds it from a state reply.
	 * The scoreboard keeps it across rotation, so it is Parcelable.
	 */
	public static class TagStatus implements Parcelable {
		/**
		 * Thirteen flags, in the same order as positions 0 to 12 of the parcelled boolean array.
		 */
		public boolean
			videoRec,
			devFull,
			devProtect,
			isGameStarted,
			isEnabledMarkButton,
			isEnabledGameStartButton,
			isEnabledGameEndButton,
			isEnabledScoreButton,
			isEnabledCaptionButton,
			isEnabledUndoButton,
			isTiebreak,
			isDelaying,
			isMarksDelaying;
		/**
		 * Thirteen ints, in the same order as positions 0 to 12 of the parcelled int array. The
		 * _L2 and _L3 fields hold the second and third score layers.
		 */
		public int
			teamScore0,
			teamScore0_L2,
			teamScore0_L3,
			teamScore1,
			teamScore1_L2,
			teamScore1_L3,
			teamId0,
			teamId1,
			nameDispLen,
			playerNameDispLen,
			playerNamesDispCount,
			gameTitleDispLen,
			captionDispLen;
		public String
			teamName0,
			teamName1,
			teamColor0,
			teamColor1,
			gameTitle,
			caption;
		public String[]
			teamMember0,
			teamMember1;

		/**
		 * A new status starts with every flag false, every number 0 and every string or array
		 * null.
		 */
		public TagStatus() {
		}

		/**
		 * Reads the fields in the order writeToParcel wrote them.
		 */
		private TagStatus(Parcel in) {
			// The indexes assume the thirteen-entry array that writeToParcel writes.
			boolean[] flags = in.createBooleanArray();
			videoRec = flags[0];
			devFull = flags[1];
			devProtect = flags[2];
			isGameStarted = flags[3];
			isEnabledMarkButton = flags[4];
			isEnabledGameStartButton = flags[5];
			isEnabledGameEndButton = flags[6];
			isEnabledScoreButton = flags[7];
			isEnabledCaptionButton = flags[8];
			isEnabledUndoButton = flags[9];
			isTiebreak = flags[10];
			isDelaying = flags[11];
			isMarksDelaying = flags[12];
			int[] values = in.createIntArray();
			teamScore0 = values[0];
			teamScore0_L2 = values[1];
			teamScore0_L3 = values[2];
			teamScore1 = values[3];
			teamScore1_L2 = values[4];
			teamScore1_L3 = values[5];
			teamId0 = values[6];
			teamId1 = values[7];
			nameDispLen = values[8];
			playerNameDispLen = values[9];
			playerNamesDispCount = values[10];
			gameTitleDispLen = values[11];
			captionDispLen = values[12];
			// Strings are read in the order they were written, and a null written as a string
			// reads back as null.
			teamName0 = in.readString();
			teamName1 = in.readString();
			teamColor0 = in.readString();
			teamColor1 = in.readString();
			gameTitle = in.readString();
			caption = in.readString();
			teamMember0 = in.createStringArray();
			teamMember1 = in.createStringArray();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The order of this array fixes the indexes used by the reading constructor.
			out.writeBooleanArray(new boolean[] {
				videoRec, devFull, devProtect, isGameStarted, isEnabledMarkButton,
				isEnabledGameStartButton, isEnabledGameEndButton, isEnabledScoreButton,
				isEnabledCaptionButton, isEnabledUndoButton, isTiebreak, isDelaying, isMarksDelaying
			});
			// The order of this array fixes the int indexes used by the reading constructor.
			out.writeIntArray(new int[] {
				teamScore0, teamScore0_L2, teamScore0_L3, teamScore1, teamScore1_L2, teamScore1_L3,
				teamId0, teamId1, nameDispLen, playerNameDispLen, playerNamesDispCount,
				gameTitleDispLen, captionDispLen
			});
			out.writeString(teamName0);
			out.writeString(teamName1);
			out.writeString(teamColor0);
			out.writeString(teamColor1);
			out.writeString(gameTitle);
			out.writeString(caption);
			// A null array is written as length -1 and read back as null.
			out.writeStringArray(teamMember0);
			out.writeStringArray(teamMember1);
		}

		public static final Parcelable.Creator<TagStatus> CREATOR = new Parcelable.Creator<TagStatus>() {
			@Override
			public TagStatus createFromParcel(Parcel in) {
				return new TagStatus(in);
			}

			@Override
			public TagStatus[] newArray(int size) {
				return new TagStatus[size];
			}
		};
	}
}
