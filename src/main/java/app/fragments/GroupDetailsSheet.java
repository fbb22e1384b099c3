/*
 * Bottom sheet that shows one group's name, creator, creation date, description and picture, all
 * read from the arguments stored by newInstance. The members list and its empty-state layout are
 * both hidden when the view is created.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melrevel.R;

public class GroupDetailsSheet extends BottomSheetDialogFragment {
    LinearLayout noMembersLayout;
    RecyclerView membersList;
    TextView groupNameText, adminText, dateText, descriptionText;
    ImageView groupPic;

    public GroupDetailsSheet() {
        String tag = "..." + GroupDetailsSheet.class.getSimpleName();
    }

    /**
     * Each value is stored as a string argument under its ARG_ key and read back in onCreateView,
     * so the sheet must be created through this factory for getArguments() to be non-null.
     */
    public static GroupDetailsSheet newInstance(String gName, String gAdminName, String gId, String gDate, String gDesc, String gPic) {
        GroupDetailsSheet fragment = new GroupDetailsSheet();
        Bundle args = new Bundle();
        args.putString("ARG_GROUP_NAME", gName);
        args.putString("ARG_ADMIN_NAME", gAdminName);
        args.putString("ARG_GROUP_ID", gId);
        args.putString("ARG_DATE_CREATED", gDate);
        args.putString("ARG_GROUP_DESC", gDesc);
        args.putString("ARG_GROUP_PIC", gPic);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_group_details, container, false);
        noMembersLayout = view.findViewById(R.id.no_members);
        membersList = view.findViewById(R.id.list_group_members);
        // Neither the members list nor the no-members layout is shown, and nothing in this class
        // makes them visible again.
        noMembersLayout.setVisibility(View.GONE);
        membersList.setVisibility(View.GONE);
        groupNameText = view.findViewById(R.id.txtGroupName);
        adminText = view.findViewById(R.id.txtAdminName);
        dateText = view.findViewById(R.id.txtDateCreated);
        descriptionText = view.findViewById(R.id.txtGroupDesc);
        groupPic = view.findViewById(R.id.pic);

        groupNameText.setText(getArguments().getString("ARG_GROUP_NAME"));
        // Labels are built by string concatenation, so a missing argument shows as the text "null"
        // after its prefix, for example "Created by null".
        adminText.setText("Created by "+getArguments().getString("ARG_ADMIN_NAME"));
        dateText.setText("Created at "+getArguments().getString("ARG_DATE_CREATED"));
        descriptionText.setText("About: "+getArguments().getString("ARG_GROUP_DESC"));
        // Glide loads the picture URL asynchronously into groupPic, cropped to fill the view,
        // showing groups_placeholder until the image arrives.
        Glide.with(getContext())
                .load(getArguments().getString("ARG_GROUP_PIC"))
                .centerCrop()
                .placeholder(R.drawable.groups_placeholder)
                .into(groupPic);

        return view;
    }
}
