/*
 * Draws a one-pixel black line under each visible message row, with a V-shaped notch that points
 * up under opened messages and down under the rest. onDraw reads the adapter's message list and
 * the layout manager's visible range, and stores each row's left edge, right edge and bottom in
 * shared fields. drawUpLines then builds one path per row from those fields.
 */
package com.garvavo.kievanrus.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.enums.Direction;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.utils.CustomGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class MessagesItemDecoration extends RecyclerView.ItemDecoration {

    private Path path;
    private Paint paint;

    /**
     * The notch starts at dividerRight divided by this value. With a right edge of 1100, for
     * example, the notch starts at x 500, has its tip at 530 and ends at 560.
     */
    private float divider = 2.2f;
    private int dividerLeft;
    private int dividerRight;
    private int dividerBottom;
    private Context context;
    private List<Message> messageList;

    public MessagesItemDecoration(Context context) {
        this.context = context;
        path = new Path();
        paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        messageList = new ArrayList<>();
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

        dividerLeft = parent.getPaddingLeft();
        dividerRight = parent.getWidth() - parent.getPaddingRight();

        // These casts throw ClassCastException unless the adapter is a MessagesAdapter and the
        // layout manager is a CustomGridLayoutManager.
        messageList = ((MessagesAdapter) parent.getAdapter()).getMessagesList();
        CustomGridLayoutManager manager = (CustomGridLayoutManager) parent.getLayoutManager();
        int first = manager.findFirstVisibleItemPosition();
        int last = manager.findLastVisibleItemPosition();

        int k= 0;
        // The loop stops before last, so the last visible row gets no line. Child k is taken to be
        // the view at adapter position first+k.
        for (int i = first; i < last; i++) {
            final View child = parent.getChildAt(k);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            dividerBottom = child.getBottom() + params.bottomMargin;

            if (messageList.get(i).opened) {
                drawUpLines(canvas, Direction.UP);
            } else {
                drawUpLines(canvas, Direction.DOWN);
            }
            k++;
        }
    }

    private void drawUpLines(Canvas canvas, Direction direction) {
        // Without this reset, segments from earlier rows would stay in the shared path and be
        // drawn again.
        path.reset();
        path.moveTo(dividerLeft,dividerBottom);
        path.lineTo(dividerRight / divider,dividerBottom);
        // Canvas y grows downward, so DOWN puts the tip 20 px below the line and UP puts it 20 px
        // above.
        if(direction==Direction.DOWN) {
            path.lineTo(dividerRight / divider+30,dividerBottom+20);
        }else{
            path.lineTo(dividerRight / divider+30,dividerBottom-20);
        }
        path.lineTo(dividerRight / divider+60,dividerBottom);
        path.lineTo(dividerRight,dividerBottom);
        canvas.drawPath(path, paint);
    }



}
