/*
 * Lists the current driver's archived messages. onCreate sets up the RecyclerView and hides the
 * empty text, then MessageArchive fetches the archive for the driver's id. The callback shows the
 * empty text when there are no messages, or builds a MessageAdapter over the list and attaches it.
 */
package ir.melnovio.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ir.melnovio.api.MessageArchive;
import ir.melnovio.adapter.MessageAdapter;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model.Message2;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity
{
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    private List<Message2> messages = new ArrayList<>();
    private TextView emptyTextView;

    private void loadMessages() {
        // The int id becomes its decimal string, e.g. 42 becomes "42", since fetchArchive takes a
        // String.
        String driverId = "" + DriverProfile.getCurrent(MessageActivity.this).getId();


        MessageArchive archiveRequest = new MessageArchive(this);
        archiveRequest.fetchArchive(driverId, new MessageArchive.ArchiveListener() {
            @Override
            public void onArchiveLoaded(List<Message2> messageList) {

                messages = messageList;


                // On an empty archive no adapter is attached, so the list stays blank behind the
                // text.
                if (messages.size() == 0){

                    emptyTextView.setVisibility(View.VISIBLE);

                }


                else {

                    emptyTextView.setVisibility(View.GONE);
                    adapter = new MessageAdapter(messages);

                    recyclerView.setAdapter(adapter);
                }



            }
        }, this);

        archiveRequest.execute();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messag);
        recyclerView = (RecyclerView) findViewById(R.id.Message_RecyclerView);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        //Empty TextView
        emptyTextView = (TextView) findViewById(R.id.emptyTextView) ;
        // Hidden until the archive answers, so it does not show before loading finishes.
        emptyTextView.setVisibility(View.GONE);

        // Runs after both views are found, because the archive callback uses them.
        loadMessages();





    }
}
