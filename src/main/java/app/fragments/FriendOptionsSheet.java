package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.melrevel.Activity.Social.ChatsActivity;
import com.melrevel.Fragment.SocialFragments.FriendsFragment;
import com.melrevel.R;
import com.melrevel.Util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import cc.cloudist.acplibrary.ACProgressFlower;
import ui.toast.styled.StyledToast;

public class FriendOptionsSheet extends BottomSheetDialogFragment {
    DatabaseReference database;
    String tag = "..." + FriendOptionsSheet.class.getSimpleName();
    SharedPreferences prefs;
    String fireId;
    ACProgressFlower loadingDialog;

    private void onUnfriendResponse(String response) {
        if (getContext() == null) return;
        Log.d(tag, "unfriend response: ---" + response + "---");
        Toast.makeText(getContext(), "Removed " + getArguments().getString("friend_name"), Toast.LENGTH_LONG).show();
        onUnfriended();
    }

    public void onUnfriended(){
        ((FriendsFragment) getParentFragment()).fetchFriends();
        dismiss();
    }

    private void onUnfriendError(VolleyError error) {
        if (getContext() == null) return;
        Log.e(tag, error.toString());
        StyledToast.error(getContext(), getString(R.string.unexpected_network_error), Toast.LENGTH_LONG).show();
    }

    public static FriendOptionsSheet newInstance(String userName, String userEmail) {
        FriendOptionsSheet fragment = new FriendOptionsSheet();
        Bundle bundle = new Bundle();
        bundle.putString("friend_name", userName);
        bundle.putString("friend_email", userEmail);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void unfriend() {
        Toast.makeText(getContext(), "Please wait...", Toast.LENGTH_SHORT).show();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        String me = sharedPreferences.getString("userEmail", null);
        String addEndpoint = "https://backend2.library.example//social/friends.php?request_action&remove&from_email=" + Uri.encode(getArguments().getString("friend_email")) + "&me=" + Uri.encode(CommonUtils.getUserEmail(getContext()));
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                addEndpoint,
                response -> onUnfriendResponse(response),
                error -> onUnfriendError(error)) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                return map;
            }
        };
        requestQueue.add(stringRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_friend_clicked_dialog_list_dialog, container, false);
        ((TextView) view.findViewById(R.id.main_tile)).setText(getArguments().getString("friend_name"));
        ((TextView) view.findViewById(R.id.main_detail)).setText(getArguments().getString("friend_email"));
        prefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        final String userEmail = prefs.getString("userEmail", null);
        SharedPreferences.Editor editor = prefs.edit();
        fireId = prefs.getString("fire_id", " ");
        database = FirebaseDatabase.getInstance("https://chat-db.example/").getReference();
        Log.d("firebase_user_id",fireId);

        RelativeLayout layoutMessage = view.findViewById(R.id.layout_message);

        ACProgressFlower.Builder dialogBuilder = new ACProgressFlower.Builder(getActivity());
        dialogBuilder.direction(100);
        dialogBuilder.themeColor(Color.WHITE);
        dialogBuilder.text("Encrypting Chat...");
        dialogBuilder.textColor(Color.WHITE);
        dialogBuilder.fadeColor(Color.TRANSPARENT);

        loadingDialog = dialogBuilder.build();
        view.findViewById(R.id.layout_un_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unfriend();
            }
        });

        layoutMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                loadingDialog.show();

                final DatabaseReference reference = database.child("Users");
                final String ch_email = getArguments().getString("friend_email");
                Log.d("chat_friend_email",ch_email);
                Query query = reference.orderByChild("email").equalTo(userEmail);
                query.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (!dataSnapshot.exists()) {
                            loadingDialog.dismiss();
                            Toast.makeText(getContext(), "Could not open a chat with " + getArguments().getString("friend_name"), Toast.LENGTH_LONG).show();
                        }
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            String uid = snapshot.child("fuid").getValue(String.class);
                            final String finaluid = uid;
                            Log.d("THE FINAL UID", finaluid);
                            Query chat_query = reference.orderByChild("email").equalTo(getArguments().getString("friend_email"));
                            chat_query.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    Log.d("Snapshot",dataSnapshot.toString());
                                    if (!dataSnapshot.exists()) {
                                        loadingDialog.dismiss();
                                        Toast.makeText(getContext(), "Could not open a chat with " + getArguments().getString("friend_name"), Toast.LENGTH_LONG).show();
                                    }
                                    for(DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                        String theruid = snapshot.child("fuid").getValue(String.class);
                                        String theuname = snapshot.child("name").getValue(String.class);
                                        String theuemail = snapshot.child("email").getValue(String.class);
                                        String thedevicetoken = snapshot.child("device_token").getValue(String.class);
                                        HashMap<String, Object> need = new HashMap<>();
                                        need.put("myuid", finaluid);
                                        need.put("contactuid", theruid);
                                        need.put("name", getArguments().getString("friend_name"));
                                        need.put("email", getArguments().getString("friend_email"));
                                        need.put("device_token", thedevicetoken);

                                        Query contact_query = reference.orderByChild("fuid").equalTo(finaluid);
                                        contact_query.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                Log.d("My Snapshot",dataSnapshot.toString());
                                                for (DataSnapshot snapshot1 : dataSnapshot.getChildren()) {
                                                    String user_uid = snapshot1.child("fuid").getValue(String.class);
                                                    String user_name = snapshot1.child("name").getValue(String.class);
                                                    String user_email = snapshot1.child("email").getValue(String.class);
                                                    String user_device_token = snapshot1.child("device_token").getValue(String.class);
                                                    HashMap<String, Object> needed = new HashMap<>();
                                                    needed.put("myuid", theruid);
                                                    needed.put("contactuid", user_uid);
                                                    needed.put("name", user_name);
                                                    needed.put("email", user_email);
                                                    needed.put("device_token", user_device_token);
                                                    final String finalidd = theruid;
                                                    database.child("Contacts").child(finalidd).child(user_uid).setValue(needed).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if(task.isSuccessful()){
                                                                Log.d("Contact : ","Me also Created as their contact");
                                                            }
                                                        }
                                                    }).addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {
                                                            Log.d("Contact : ","Already Exists");
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                            }
                                        });

                                        database.child("Contacts").child(finaluid).child(theruid).setValue(need).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if(task.isSuccessful()){
                                                    Log.d("Contact : ","Created and Details Updated");
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.d("Contact : ","Already Exists");
                                            }
                                        });
                                        Log.d("chat_friend_id",theruid);
                                        Intent intent1=new Intent(getContext(), ChatsActivity.class);
                                        intent1.putExtra("chat_user_fire_name", theuname);
                                        intent1.putExtra("chat_user_fire_email", theuemail);
                                        intent1.putExtra("chat_user_fire_id", theruid);
                                        intent1.putExtra("chat_user_fire_device_token",thedevicetoken);
                                        loadingDialog.dismiss();
                                        startActivity(intent1);
                                    }
                                }
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

}
