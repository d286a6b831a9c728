/*
 * Binds each team member record to an item_my_team row, loading the avatar with Glide and choosing
 * labels, colors and visible fields from a level set through setType. Level 1 shows the invitation
 * count and keeps the money fields visible. Any other level puts the total commission in the count
 * slot and hides those fields. convert reads the level on every bind, so rows already shown change
 * only after they are bound again.
 */
package com.quaritix.gphfix.main.mine.team;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quaritix.gphfix.R;

import java.util.List;

/**
 * Lists team members; level 1 shows the invitation count, other levels show the commission.
 */
public class MyTeamAdapter extends BaseQuickAdapter<TeamBean.Data, BaseViewHolder> {

    /**
     * Defaults to 0, which takes the non-level-1 branch until setType is called.
     */
    private int mLevel;

    public void setType(int level){
        this.mLevel=level;
    }

    public int getType() {
        return mLevel;
    }



    public MyTeamAdapter(List<TeamBean.Data> data) {
        super(R.layout.item_my_team, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, TeamBean.Data item) {
        // The same default head image serves as placeholder and error image, so a missing or
        // failing picImg still shows an avatar.
        Glide.with(mContext)
                .load(item.picImg)
                .apply(new RequestOptions().error(R.mipmap.img_head)
                .placeholder(R.mipmap.img_head)
                .dontAnimate())
                .into((ImageView) helper.getView(R.id.civ_head));
        helper.setText(R.id.tv_title, item.masterName)
                .setText(R.id.tv_type, mLevel==1 ? "一级团队":"二级团队")
                .setText(R.id.tv_time,item.createTime)
                .setText(R.id.tv_team_number,mLevel==1 ? item.invitationCount:"¥"+item.totalCommission)
                .setText(R.id.tv_team_money,"¥"+item.totalCommission);

        helper.setBackgroundRes(R.id.tv_type,mLevel==1 ? R.color.global:R.color.ff8d2d)
              .setVisible(R.id.tv_team_tgflze,mLevel==1)
              .setVisible(R.id.tv_team_money,mLevel==1)
              .setText(R.id.tv_team_per,mLevel==1 ?"总推广人数":"推广返利总金额");
    }

}
