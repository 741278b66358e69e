/*
 * Shows the config's mail address and, on send, hands the subject and message to a mail app
 * through an ACTION_SENDTO intent; the only check is that the message is not blank.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

/**
 * A mail form to the radio: a filled message goes to the mail app, an empty one is refused.
 */
public class MailFragment extends Fragment {
    public static final String TAG = MailFragment.class.getSimpleName();

    public static MailFragment newInstance() {
        return new MailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mail, container, false);
        final String mail = RadioTelveniaApplication.getConfig().info.mail;
        ((TextView) view.findViewById(R.id.mail_to)).setText(mail);
        final EditText subject = view.findViewById(R.id.mail_subject);
        final EditText message = view.findViewById(R.id.mail_message);
        view.findViewById(R.id.mail_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a message of only spaces or newlines is refused too; the error
                // shows on the field and nothing is sent, while the subject may be empty.
                if (message.getText().toString().trim().equals("")) {
                    message.setError(getString(R.string.mail_empty_error));
                    return;
                }
                // A mailto URI with ACTION_SENDTO limits the matching apps to mail clients; the
                // address is the same one shown above.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail));
                intent.putExtra(Intent.EXTRA_SUBJECT, subject.getText().toString());
                intent.putExtra(Intent.EXTRA_TEXT, message.getText().toString());
                startActivity(intent);
            }
        });
        return view;
    }
}
