/*
 * RecyclerView adapter that shows a list of Cpm_Jmq entries, one row each, in the
 * recycle_item_select_area layout. setListData swaps in a new list and redraws every row.
 * onBindViewHolder writes each row's text and attaches a click handler that passes the row index
 * to the listener given to the constructor. An error while binding a row is logged, not thrown, so
 * that row keeps whatever text it had before.
 */
package com.quadaro.cpm.homepage.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadaro.cpm.R;
import com.quadaro.cpm.base.CLog;
import com.quadaro.cpm.homepage.bean.Cpm_Jmq;

import java.util.List;

    /**
     * 小区选择适配器
     */

    public class SelectAreaAdapter extends RecyclerView.Adapter<SelectAreaAdapter.ViewHolder> {
        protected final String TAG = getClass().getSimpleName();

        /**
         * Stays null until setListData is called; getItemCount reports 0 while it is null.
         */
        private List<Cpm_Jmq> CommunityList;
        private Context mContext;
        private OnItemClickListener mListener;

        public  interface OnItemClickListener{
            void onClick(int pos);
        }

        @Override
        public int getItemCount() {
            if(CommunityList  == null)
                return 0;
            else
                return CommunityList.size();
        }

        public SelectAreaAdapter(Context context, OnItemClickListener listener){
            this.mContext = context;
            this.mListener = listener;
        }

        /**
         * Stores the caller's list reference as given, so later edits to that list appear only
         * after another notify call.
         */
        public void setListData(List<Cpm_Jmq> datas){
            CommunityList = datas;
            this.notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passes false for attachToRoot because RecyclerView attaches the row itself; the
            // parent is still passed so the row's layout params are resolved against it.
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recycle_item_select_area,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            try{
                Cpm_Jmq cpm_jmq = CommunityList.get(position);
                // Row text is jmqname followed by jgname in parentheses; for example, names "A"
                // and "B" give "A(B)", and null names print as the text "null".
                holder.tv_name.setText(cpm_jmq.getJmqname()+"("+cpm_jmq.getJgname()+")");

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reports the position captured at bind time, not a position looked up
                        // again at click time.
                        mListener.onClick(position);
                    }
                });
            }catch (Exception e){
                CLog.e(TAG, e.getMessage());
            }

        }

        class ViewHolder extends RecyclerView.ViewHolder{
            private TextView tv_name;


            public ViewHolder(View itemView) {
                super(itemView);
                tv_name = itemView.findViewById(R.id.tv_name);

            }
        }
    }
