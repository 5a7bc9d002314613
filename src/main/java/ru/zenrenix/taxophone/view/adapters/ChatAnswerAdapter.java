/*
 * Shows a list of answer strings as buttons, one per row. setAnswers stores the list as given, and
 * onBindViewHolder reads the string at the row's position. Each holder sets the button label and
 * passes the button and position to the base adapter's bindItemClick.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import base.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;

public class ChatAnswerAdapter extends BaseRecyclerAdapter<ChatAnswerAdapter.ChatAnswerViewHolder> {

    private List<String> answers;

    @Override
    public void onBindViewHolder(@NonNull ChatAnswerViewHolder holder, int position) {
        holder.bind(answers.get(position), position);
    }

    @NonNull
    @Override
    public ChatAnswerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_answer, parent, false);
        return new ChatAnswerViewHolder(root);
    }

    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list can be laid out before setAnswers is called.
        return answers != null ? answers.size() : 0;
    }

    public class ChatAnswerViewHolder extends RecyclerView.ViewHolder {

        private Button button;

        public ChatAnswerViewHolder(View root) {
            super(root);
            // The cast requires the root of list_item_chat_answer to be a Button; any other root
            // view throws ClassCastException here.
            button = (Button) root;
        }

        public void bind(String answer, int position) {
            button.setText(answer);

            bindItemClick(button, position);
        }
    }
}
