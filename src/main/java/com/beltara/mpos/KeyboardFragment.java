/*
 * Shows a numeric keypad and passes each key press to the hosting activity through the
 * KeyboardListener callbacks. onAttach takes the host activity as the listener. If the activity
 * does not implement the interface, it throws a ClassCastException that names the activity.
 * onCreateView then runs setAndConfigView, configView, setControls and setupControls in that
 * order, so every button is found before its click handler is attached. Digits are sent as
 * one-character strings from "0" to "9", and the fragment keeps no entered text of its own.
 */
package com.beltara.mpos;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class KeyboardFragment extends Fragment {

    private static final String TAG = KeyboardFragment.class.getSimpleName();

    private Button btn1 ;
    private Button btn2 ;
    private Button btn3 ;
    private Button btn4 ;
    private Button btn5 ;
    private Button btn6 ;
    private Button btn7 ;
    private Button btn8 ;
    private Button btn9 ;
    private Button btn0 ;

    private Button btnDelete ;
    private Button btnClear ;

    /**
     * Set once in onAttach from the host activity; the click handlers call it directly, relying on
     * attach having happened before the view and its buttons exist.
     */
    private KeyboardListener listener;

    /**
     * onKeyPressed gets a single digit string, while delete and clear carry no argument, leaving
     * the host to decide what they do to its own input.
     */
    public interface KeyboardListener {
        void onKeyPressed(String key);
        void onDeleteKeyPressed();
        void onClearKeyPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "== onCreateView() ==");
        // Inflate the layout for this fragment
        return setAndConfigView(inflater, container);
    }

    private View setAndConfigView(LayoutInflater inflater, ViewGroup container) {
        Log.d(TAG, "== setAndConfigView() ==");
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself; passing the container still lets the root layout parameters resolve.
        View view =  inflater.inflate(R.layout.fragment_keyboard, container, false);
        configView(view);
        return view;
    }

    private void configView(View v) {
        Log.d(TAG, "== configView() ==");
        // setControls must come first, because each setupBtn method calls setOnClickListener on a
        // field that stays null until findViewById has filled it.
        setControls(v);
        setupControls(v);
    }

    private void setControls(View v){
        Log.d(TAG, "== setControls() ==");
        // Each cast assumes the id in fragment_keyboard is a Button; an id missing from the layout
        // leaves its field null and the matching setup call would throw.
        btn1 = (Button) v.findViewById(R.id.button1);
        btn2 = (Button) v.findViewById(R.id.button2);
        btn3 = (Button) v.findViewById(R.id.button3);
        btn4 = (Button) v.findViewById(R.id.button4);
        btn5 = (Button) v.findViewById(R.id.button5);
        btn6 = (Button) v.findViewById(R.id.button6);
        btn7 = (Button) v.findViewById(R.id.button7);
        btn8 = (Button) v.findViewById(R.id.button8);
        btn9  = (Button) v.findViewById(R.id.button9);
        btn0  = (Button) v.findViewById(R.id.button0);
        btnDelete = (Button) v.findViewById(R.id.btnDelete);
        btnClear = (Button) v.findViewById(R.id.btnClear);
    }

    private void setupControls(View v) {
        Log.d(TAG, "== setControls() ==");
        setupBtn1();
        setupBtn2();
        setupBtn3();
        setupBtn4();
        setupBtn5();
        setupBtn6();
        setupBtn7();
        setupBtn8();
        setupBtn9();
        setupBtn0();
        setupBtnDelete();
        setupBtnClear();
    }

    private void setupBtn1() {
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every digit handler sends its own fixed label, so tapping button7 calls
                // onKeyPressed("7") and nothing else.
                listener.onKeyPressed("1");
            }
        });
    }

    private void setupBtn2() {
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onKeyPressed("2");
            }
        });
    }

    private void setupBtn3() {
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onKeyPressed("3");
            }
        });
    }

    private void setupBtn4() {
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onKeyPressed("4");
            }
        });
    }

    private void setupBtn5() {
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onKeyPressed("5");
            }
        });
    }

    private void setupBtn6() {
        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onKeyPressed("6");
            }
        });
    }

    private void setupBtn7() {
        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onKeyPressed("7");
            }
        });
    }

    private void setupBtn8() {
        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onKeyPressed("8");
            }
        });
    }

    private void setupBtn9() {
        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onKeyPressed("9");
            }
        });
    }

    private void setupBtn0() {
        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onKeyPressed("0");
            }
        });
    }

    private void setupBtnDelete() {
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete and clear send no key text, only the event, unlike the digit handlers.
                listener.onDeleteKeyPressed();
            }
        });
    }

    private void setupBtnClear() {
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClearKeyPressed();
            }
        });
    }

    /**
     * Only defers to the superclass; the fragment does no work of its own when it starts.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "== onAttach() ==");
        super.onAttach(activity);

        // onAttach runs before onCreateView, so the listener is in place before any button handler
        // is wired up or can fire.
        validateKeyboardListener(activity);
    }

    private void validateKeyboardListener(Activity activity) {
        Log.d(TAG, "== validateKeyboardListener() ==");

        try {
            listener = (KeyboardListener) activity;
        } catch (ClassCastException e) {
            // Replaces the bare cast error with one naming the activity, so a host without the
            // interface fails at attach time rather than on its first key press.
            throw new ClassCastException(activity.toString()
                    + " must implement KeyboardListener");
        }
    }
}
