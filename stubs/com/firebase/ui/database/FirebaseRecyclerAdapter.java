// A stand-in for FirebaseUI's FirebaseRecyclerAdapter (com.firebaseui:firebase-ui-database, whose
// dependencies no registry serves), for this app's code to run here: a RecyclerView adapter whose rows
// are the children of a firebase-database query, each read into the model class; once listening, the
// rows follow the query's children as they change, until it stops listening (the rows are then cleared).
package com.firebase.ui.database;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final FirebaseRecyclerOptions<T> options;
    private final List<String> keys = new ArrayList<>();
    private final List<T> models = new ArrayList<>();

    private final ValueEventListener rowsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            keys.clear();
            models.clear();
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                keys.add(child.getKey());
                models.add(child.getValue(options.modelClass));
            }
            notifyDataSetChanged();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        options.query.addValueEventListener(rowsListener);
    }

    public void stopListening() {
        options.query.removeEventListener(rowsListener);
        keys.clear();
        models.clear();
        notifyDataSetChanged();
    }

    public DatabaseReference getRef(int position) {
        return options.query.getRef().child(keys.get(position));
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, models.get(position));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);
}
