package com.ixterio.animalsgame;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Asks one question and closes. Type 1 picks the difficulty (easy, medium, hard = 0, 1, 2),
 * type 2 resumes a saved game (continue = 0, new game = 1). selectedOption stays 99 when the
 * dialog closes without a choice.
 */
public class GameTypeDialog extends Dialog {

    public int dialogType;
    public int selectedOption = 99;

    public GameTypeDialog(Context context, int theme, int dialogType, int difficulty) {
        super(context, theme);
        this.dialogType = dialogType;
        setContentView(R.layout.game_type_dlg);

        int[] optionIds;
        if (dialogType == 1) {
            optionIds = new int[]{R.id.difficulty_easy, R.id.difficulty_medium, R.id.difficulty_hard};
            ((TextView) findViewById(R.id.game_type_title)).setText(R.string.game_difficulty_title);
            findViewById(R.id.resume_rows).setVisibility(View.GONE);
            // The current difficulty is shown in bold.
            ((Button) findViewById(optionIds[difficulty])).setTypeface(null, Typeface.BOLD);
        } else {
            optionIds = new int[]{R.id.resume_continue, R.id.resume_new_game};
            ((TextView) findViewById(R.id.game_type_title)).setText(R.string.game_resume_title);
            findViewById(R.id.difficulty_rows).setVisibility(View.GONE);
        }

        // An option's number is its place in optionIds.
        for (int i = 0; i < optionIds.length; i++) {
            final int option = i;
            findViewById(optionIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedOption = option;
                    dismiss();
                }
            });
        }
    }
}
