/*
 * A dialog for choosing two teams from a list of names. Two buttons show the current picks.
 * Tapping one opens a single-choice list dialog, built once and reused, and the picked name is
 * written back onto that button. OK passes both button texts to OnTeamSelectedListener. onPrepare
 * must run once the views exist; it builds the adapter and resolves the starting picks.
 */
package com.renvetro.everio_sync_v2.platform.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.renvetro.everio_sync_v2.R;

public class TagTeamSelectDialog extends AlertDialog implements View.OnClickListener
{
    private static final boolean D = false;
    private static final String  TAG = "EVERIO " + TagTeamSelectDialog.class.getSimpleName();

    private Button[]                        mBtTeam;
    /**
     * The adapter is created by onPrepare; the list dialog and getPositionOnList both read it.
     */
    private ArrayAdapter<String>            mAdapter;
    private OnTeamSelectedListener          mTeamSelectedListener;
    /**
     * Either 0 or 1. onClick sets it before opening the list, and the list's item listener reads
     * it to decide which button to update.
     */
    private int                             mWhichTeam;

    /**
     * Created on the first button tap and reused for later taps. dismiss() also closes it.
     */
    private AlertDialog mDlgTeamList = null;

    // インターフェイス定義
    public interface OnTeamSelectedListener 
    {
        void OnTeamSelected(String team0, String team1);
    }

    // コンストラクタ [public]
    public TagTeamSelectDialog(Context context)
    {
        super(context);

        // Dialogのレイアウトを読み込む。
        LayoutInflater inflater
                = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setView(inflater.inflate(R.layout.tag_dlg_teamselect, null));

        setIcon(0);
        setTitle(R.string.SS300);

        String ok  = (String)getContext().getText(R.string.SS16);
        String can = (String)getContext().getText(R.string.SS17);

        // OKボタン
        setButton(AlertDialog.BUTTON_POSITIVE, ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The reported names are whatever the buttons currently display, as set by
                        // onPrepare or the list selection.
                        String team0 = (String)mBtTeam[0].getText();
                        String team1 = (String)mBtTeam[1].getText();
                        if (mTeamSelectedListener != null) mTeamSelectedListener.OnTeamSelected(team0, team1);
                    }
                }
        );
        // CANCELボタン
        setButton(AlertDialog.BUTTON_NEGATIVE, can, (DialogInterface.OnClickListener)null);
    }

    public void onPrepare(String[] teamList, String team0, String team1)
    {
        mBtTeam    = new Button[2];

        mBtTeam[0] = (Button)findViewById(R.id.Button_TeamName00);
        mBtTeam[1] = (Button)findViewById(R.id.Button_TeamName01);

        mBtTeam[0].setOnClickListener(this);
        mBtTeam[1].setOnClickListener(this);

        // Uses a stock single-choice row layout so the list shows a check mark on the current
        // pick.
        mAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_singlechoice, teamList);
        if (mAdapter != null)
        {
            // With fewer than two names the buttons keep the layout's own text.
            if (2 <= mAdapter.getCount())
            {
                int pos0 = mAdapter.getPosition(team0);
                int pos1 = mAdapter.getPosition(team1);

                // Unknown names are replaced by list positions. If only one name is missing, its
                // replacement avoids the other's position. For example, with list {HOME, VISITOR,
                // RED}, team0 "X" and team1 "HOME" (position 0), pos0 becomes 1 and shows VISITOR.
                if (pos0 < 0 && pos1 < 0)
                {
                    // 両方とも不正の場合、0 1にする
                    pos0 = 0; pos1 = 1;
                }
                else if (pos0 < 0)
                {
                    if (pos1 != 0)
                    {
                        // 0は不正であり、1は0ではない
                        pos0 = 0;
                    }
                    else{
                        // 0も1と同じ
                        pos0 = 1;
                    }
                }
                else if (pos1 < 0)
                {
                    // The mirror case: for example, team0 at position 1 with an unknown team1
                    // gives pos1 0.
                    if (pos0 != 1)
                    {
                        // 1は不正であり、0は1ではない場合
                        pos1 = 1;
                    }
                    else{
                        // 1も0と同じ
                        pos1 = 0;
                    }
                }

                // If both names are valid they are kept as given, even when they are the same.
                mBtTeam[0].setText(mAdapter.getItem(pos0));
                mBtTeam[1].setText(mAdapter.getItem(pos1));
            }
        }
    }

    public void setOnTeamSelectedListener(OnTeamSelectedListener listener)
    {
        mTeamSelectedListener = listener;
    }
    
    @Override
    public void dismiss()
    {
        // Closes the child list as well, so it cannot stay on screen without its parent.
        super.dismiss();

        // TeamList選択を閉じる
        if (mDlgTeamList != null)
        {
            mDlgTeamList.dismiss();
        }
    }

    @Override
    public void onClick (View v)
    {
        // 押されたボタンでどのチームを選択させるか？
        mWhichTeam = (v.getId() == R.id.Button_TeamName00) ? 0 : 1;

        // ダイアログ生成及び表示
        if (mDlgTeamList == null)
        {
            // Writes the chosen name onto the tapped button, then sets the OK state. OK is
            // disabled when either name is missing or both buttons show the same team. Only this
            // listener changes whether OK is enabled.
            DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // 選択されたチーム名の決定
                    String teamName = null;
                    if (mAdapter != null)
                    {
                        // getItem maps the tapped row index to its name.
                        teamName = mAdapter.getItem(which);
                    }
                    mBtTeam[mWhichTeam].setText(teamName);

                    // OKボタンのEnable制御
                    Button okButton = getButton(AlertDialog.BUTTON_POSITIVE);
                    String team0 = (String)mBtTeam[0].getText();
                    String team1 = (String)mBtTeam[1].getText();

                    if ((team0 == null) || (team1 == null) ||
                        (team0.equals(team1) == true))
                    {
                        okButton.setEnabled(false);
                    }
                    else{
                        okButton.setEnabled(true);
                    }

                    dialog.dismiss();
                }
            };

            // The checked position given at creation reflects only the first tap. Later taps reset
            // it through the code below.
            mDlgTeamList
            = new AlertDialog.Builder(getContext())
                    .setSingleChoiceItems(mAdapter, getPositionOnList(mWhichTeam), itemClickListener)
                    .create();
        }

        if (mAdapter != null)
        {
            ListView list = mDlgTeamList.getListView();
            // The adapter is set again and the row checked on every tap, so the highlight follows
            // the button tapped now rather than the one the dialog was built for.
            list.setAdapter(mAdapter);

            // リストのポジション準備
            int position = getPositionOnList(mWhichTeam);
            // 選択状態をアダプタにセットする
            list.setItemChecked(position, true);
            // リストがいっぱい時にセンタリングする
            list.setSelection(position);
        }
        mDlgTeamList.show();
    }

    /**
     * Finds the list index of the name shown on button 0 or 1; any value other than 0 counts as 1.
     */
    private int getPositionOnList(int team)
    {
        int which = (team == 0) ? 0 : 1;
        String currentTeam = (String)mBtTeam[which].getText();

        int ret = 0;
        if (mAdapter != null)
        {
            ret = mAdapter.getPosition(currentTeam);
        }
        return ret;
    }
}
