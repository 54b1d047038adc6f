/*
 * A dialog that collects a name, an email and a question, checks them and the network, then posts
 * them as JSON through SendingTask on a background thread. mSendingTask is non-null only while a
 * send is running. The Cancel button uses it to decide between aborting the send and closing the
 * dialog, and the task clears it when done. The email is prefilled from the first Google account.
 * Views found in onCreateView are wired to listeners in onActivityCreated, which runs after it.
 */
package com.evlalio.bhagavatam.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlalio.bhagavatam.NetworkUtils;
import com.evlalio.bhagavatam.R;
import com.evlalio.bhagavatam.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AskQuestionFragment extends DialogFragment {

	private EditText mQuestionEdit;
    private EditText mEmailEdit;
    private EditText mNameEdit;
    private Button mOkButton;
    private View mProgressView;
    private Button mCancelButton;
    private TextView mMessage;
    private SendingTask mSendingTask;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.ask, null);
        mQuestionEdit = (EditText) v.findViewById(R.id.question);
        mEmailEdit = (EditText) v.findViewById(R.id.email);
        mNameEdit = (EditText) v.findViewById(R.id.username);
        mOkButton = (Button) v.findViewById(R.id.ok_button);
        mCancelButton = (Button) v.findViewById(R.id.cancel_button);
        mMessage = (TextView) v.findViewById(R.id.message);
        mProgressView = v.findViewById(R.id.progress_view);
        return v;
	}

    /**
     * Validation runs before the network check, so field errors show even when offline. The text
     * is read only after both checks pass.
     */
    private void askQuestion() {
        mMessage.setVisibility(View.GONE);
        if(!validate()){
            mMessage.setText("Please fill all entry with valid values.");
            mMessage.setVisibility(View.VISIBLE);
            return;
        }
        if(!NetworkUtils.isOnline(getActivity())){
            mMessage.setText("No network connection available.");
            mMessage.setVisibility(View.VISIBLE);
            return;
        }
        String mUserNameString = mNameEdit.getText().toString();
        String mUserEmailString = mEmailEdit.getText().toString();
        String mUserQuestionString = mQuestionEdit.getText().toString();
        mSendingTask = new SendingTask(mUserNameString,mUserEmailString,mUserQuestionString);
        mSendingTask.execute();
    }

    /**
     * All three checks run without stopping early, so every bad field shows its error at once and
     * fields that are now valid have old errors cleared. The email rule is left to
     * Utils.validateEmail.
     */
    private boolean validate() {
        boolean valid=true;
        String name = mNameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            mNameEdit.setError("Please enter your name");
            valid = false;
        } else {
            mNameEdit.setError(null);
        }
        if (!Utils.validateEmail(mEmailEdit)) {
            mEmailEdit.setError("Please enter a valid email");
            valid = false;
        } else {
            mEmailEdit.setError(null);
        }


        String question = mQuestionEdit.getText().toString();
        if (TextUtils.isEmpty(question)) {
            mQuestionEdit.setError("Please tag your question");
            valid = false;
        } else {
            mQuestionEdit.setError(null);
        }

        return valid;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().setTitle("Ask Your Question");
        mQuestionEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the keyboard's default handling of the action go on after
                // the send starts.
                if(actionId == EditorInfo.IME_ACTION_SEND){
                    askQuestion();
                }
                return false;
            }
        });
        Account[] accounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
        if (accounts.length>0) {
            // Only the first matching account is used. With none the field stays empty for the
            // user to fill.
            mEmailEdit.setText(accounts[0].name);
        }

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askQuestion();
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a send is pending, Cancel only aborts it and re-enables input. A second
                // tap closes the dialog.
                if(mSendingTask!=null){ //Cancel network operation
                    // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the
                    // progress view and inputs must be restored here.
                    mSendingTask.cancel(true);
                    mSendingTask = null;
                    mProgressView.setVisibility(View.GONE);
                    mOkButton.setEnabled(true);
                    mQuestionEdit.setEnabled(true);
                    mMessage.setVisibility(View.GONE);
                }else //Cancel dialog
                    getDialog().cancel();
            }
        });
    }


    /**
     * Sends the user's question to the server in the background.
     */
    private class SendingTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The values are copied at construction, so edits made while sending do not change the
         * request.
         */
        final String name,email,question;
        public SendingTask(String n,String e,String q) {
            name=n;
            email=e;
            question=q;
        }

        @Override
        protected void onPreExecute() {
            // The Cancel button stays enabled so the user can abort the send.
            mProgressView.setVisibility(View.VISIBLE);
            mOkButton.setEnabled(false);
            mQuestionEdit.setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            //prepare json
            Map<String,Object> json = new HashMap<String, Object>();
            json.put("module","FAQ");
            json.put("method","add_question");
            json.put("name",name);
            json.put("email",email);
            json.put("question",question);
            try {
                // The map is turned into a JSON request body by Utils.getJSON. An empty response,
                // a network error or a body that fails to parse all end as false.
                String response = NetworkUtils.postUrl("https://qa-service.example/mobile.php", Utils.getJSON(json));
                if(TextUtils.isEmpty(response))
                    return false;
                JSONObject res = new JSONObject(response);
                // Success requires an "err" field equal to "0", ignoring case. For example
                // {"err":"0"} gives true, {"err":"1"} gives false, and a body without "err" throws
                // inside the try and gives false.
                return res.getString("err").equalsIgnoreCase("0");
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The dialog was closed or the screen rotated while sending; its views are gone.
            if(!isAdded())
                return;
            // On success the dialog closes. On failure the message is shown and input is enabled
            // again for a retry.
            if(success){
                Toast.makeText(getActivity(),"Your request has been send. Thank you",Toast.LENGTH_LONG).show();
                getDialog().cancel();
            }else{
                mMessage.setText("Unspecified network error. Please try after some time.");
                mMessage.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.GONE);
                mOkButton.setEnabled(true);
                mQuestionEdit.setEnabled(true);
            }

            // Clearing the task makes the next Cancel tap close the dialog instead of aborting a
            // send.
            mSendingTask=null;
        }
    }
}
