/*
 * Feeds an AdapterView with Spacecraft items, each shown as a row with a name, location, comment
 * and a circular image loaded by Picasso. getView reuses the row view it is given and inflates the
 * model layout only when there is none. It then looks up the child views and fills them from the
 * item at that position.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrevel.R;
import com.melrevel.model.Spacecraft;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class SpacecraftAdapter extends BaseAdapter {

    Context context;
    ArrayList<Spacecraft> spacecrafts;

    public SpacecraftAdapter(Context context, ArrayList<Spacecraft> spacecrafts) {
        this.context = context;
        this.spacecrafts = spacecrafts;
    }

    @Override
    public int getCount() {
        return spacecrafts.size();
    }

    @Override
    public Object getItem(int position) {
        return spacecrafts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup group) {
        // A null view means no recycled row is available. A new row is inflated using the parent
        // for layout params but is not attached to it.
        if(view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.model, group, false);
        }

        TextView nameTxt = view.findViewById(R.id.nameTxt);
        TextView propellantTxt = view.findViewById(R.id.propellantTxt);
        TextView desc = view.findViewById(R.id.descTxt);
        CircleImageView image = view.findViewById(R.id.model_img);

        Spacecraft spacecraft = (Spacecraft)getItem(position);

        nameTxt.setText(spacecraft.getName());
        // The location goes into the view with id propellantTxt, and the comment into descTxt.
        propellantTxt.setText(spacecraft.getLocation());
        desc.setText(spacecraft.getComment());

        com.squareup.picasso.RequestCreator creator = com.squareup.picasso.Picasso.get().load(spacecraft.getImg());
        // noFade makes the image appear without Picasso's fade-in transition.
        creator.noFade();
        creator.into(image);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        spacecrafts.size();
        super.notifyDataSetChanged();

    }
}
