/*
 * Steps through four tutorial images with next and previous buttons, keeping the page number in
 * step and letting check set the image and which buttons show. The first page hides previous and
 * the last hides next, so the buttons keep step between 1 and 4; only the last page shows done,
 * which opens Home.
 */
package com.tormetia.nsmap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class tutorial extends AppCompatActivity {

    private Button doneBtn;
    private Button nextBtn;
    private Button previousBtn;
    private ImageView image;
    /**
     * Current page, 1 to 4, starting at 1 with step1 shown.
     */
    private int step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        step = 1;
        nextBtn = (Button) findViewById(R.id.next_btn);
        previousBtn = (Button) findViewById(R.id.previous_Btn);
        doneBtn = (Button) findViewById(R.id.done_Btn);
        image = (ImageView) findViewById(R.id.tutorialImage);
        // check is not called here, so button visibility on the first page comes from the layout
        // until next or previous is pressed.
        image.setImageResource(R.drawable.step1);
    }

    public void next(View view){
        step++;
        check();


    }
    public void previous(View view){
        step--;
        check();

    }
    /**
     * If Home is already in the task, CLEAR_TOP closes this screen and any others above it.
     */
    public void done(View view){
        Intent intent = new Intent(this, Home.class);
        intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    private void check(){

        switch (step){
            case 1:
                previousBtn.setVisibility(View.GONE);
                doneBtn.setVisibility(View.GONE);
                nextBtn.setVisibility(View.VISIBLE);

                image.setImageResource(R.drawable.step1);
                break;
            case 2:
                previousBtn.setVisibility(View.VISIBLE);
                doneBtn.setVisibility(View.GONE);
                nextBtn.setVisibility(View.VISIBLE);

                image.setImageResource(R.drawable.step2);
                break;
            case 3:
                previousBtn.setVisibility(View.VISIBLE);
                doneBtn.setVisibility(View.GONE);
                nextBtn.setVisibility(View.VISIBLE);

                image.setImageResource(R.drawable.step3);
                break;

            case 4:
                previousBtn.setVisibility(View.VISIBLE);
                doneBtn.setVisibility(View.VISIBLE);
                nextBtn.setVisibility(View.GONE);

                image.setImageResource(R.drawable.step4);
                break;

            // A step outside 1 to 4 leaves the views unchanged.
            default:
                break;


        }
    }
}
