/*
 * Shows each CategoryInfo as a centred text card that fills the list's width. Taps and long
 * presses on a card go to the listener given to setOnItemActionListener, with the card's position
 * at the moment of the tap. The click handlers read mListener only when they fire, so the listener
 * can be set even after the cards are bound. With no listener set, taps do nothing and long
 * presses are not consumed.
 */
package com.prinovio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.prinovio.bean.CategoryInfo;

import java.util.ArrayList;

/**
 * 首页类别卡片：每张卡片显示类别名称，点击和长按交给 OnItemActionListener，带上卡片的位置。
 * 卡片不显示图片，所以不用 requestManager
 */
public class SimpleRecyclerCardAdapter extends RecyclerView.Adapter<SimpleRecyclerCardAdapter.CardHolder> {
	private Context mContext;
	private ArrayList<CategoryInfo> mInfos;
	private OnItemActionListener mListener;

	public SimpleRecyclerCardAdapter(Context context, ArrayList<CategoryInfo> infos,
			RequestManager requestManager) {
		mContext = context;
		mInfos = infos;
	}

	public void setOnItemActionListener(OnItemActionListener listener) {
		mListener = listener;
	}

	@Override
	public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView card = new TextView(mContext);
		// Converts 24 dp to pixels: at density 2.0 this gives 48 px on every side.
		int padding = (int) (24 * mContext.getResources().getDisplayMetrics().density);
		card.setPadding(padding, padding, padding, padding);
		card.setGravity(Gravity.CENTER);
		card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return new CardHolder(card);
	}

	@Override
	public void onBindViewHolder(final CardHolder holder, int position) {
		holder.tv_name.setText(mInfos.get(position).name);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// The position is read at tap time rather than captured at bind time, because
					// a holder can be rebound or its item moved after onBindViewHolder ran.
					mListener.onItemClickListener(v, holder.getAdapterPosition());
				}
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returns false when no listener is set, so the long press is left to the view.
				return mListener != null && mListener.onItemLongClickListener(v, holder.getAdapterPosition());
			}
		});
	}

	@Override
	public int getItemCount() {
		return mInfos.size();
	}

	static class CardHolder extends RecyclerView.ViewHolder {
		TextView tv_name;

		CardHolder(TextView itemView) {
			super(itemView);
			tv_name = itemView;
		}
	}

	public interface OnItemActionListener {
		void onItemClickListener(View view, int pos);

		boolean onItemLongClickListener(View view, int pos);
	}
}
