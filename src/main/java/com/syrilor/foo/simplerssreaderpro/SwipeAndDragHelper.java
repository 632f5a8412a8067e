package com.syrilor.foo.simplerssreaderpro;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

//ItemTouchHelper helps us to swipe and drag views within its RecyclerView.
//So using the ItemTouchHelper.Callback we'll implement both swiping and dragging.
public class SwipeAndDragHelper extends ItemTouchHelper.Callback {

    private ActionCompletionContract contract;
    private boolean swipeToRight;
    private float previousDx=0;


    public SwipeAndDragHelper(ActionCompletionContract contract) {
        this.contract = contract;
    }

    //we define which type of action we are going to do (drag/swipe).
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags=ItemTouchHelper.UP|ItemTouchHelper.DOWN;
        //call this method to specify that views support certain types of user gesture
        return makeMovementFlags(dragFlags,ItemTouchHelper.RIGHT|ItemTouchHelper.LEFT);
    }

    //called when a view is dragged or dropped.
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        contract.onViewMoved(source.getAdapterPosition(),target.getAdapterPosition());
        return true;
    }
    //called when a view has been swiped in a direction.
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        //the swipe side is tracked in onChildDraw.
        contract.onViewSwiped(viewHolder.getAdapterPosition(), swipeToRight);
    }

    //called when the user interaction with an element is over; the item view is put back as it was.
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setAlpha(1);
    }

    //draws the item while it is being swiped or dragged.
    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        //while swiping our item.
        if(previousDx<=0 && dX>0){
            //to right
            swipeToRight =true;
        }else if(previousDx>=0 && dX<0){
            //to left
            swipeToRight =false;
        }
        //fade the item out as it is swiped
        if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
            float opacity=1-Math.abs(dX)/recyclerView.getWidth();
            viewHolder.itemView.setAlpha(opacity);
        }
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        //assign val to previousDx for next swipe.
        previousDx=dX;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }
    //nothing is drawn over the items.
    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

    }
    //called whenever the current Active/Idle of an item view changes.
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

    }


    //Interface to notify the RecyclerView Adapter about move or swipe actions
    public interface ActionCompletionContract{
        void onViewMoved(int oldPosition,int newPosition);
        void onViewSwiped(int position,boolean swipeToRight);
    }

}
