/*
 * Turns the items of a data source into slider cells. onBindViewHolder asks the source for a
 * bitmap at the computed cell size and shows it with rounded corners. While no bitmap is returned,
 * it shows a progress spinner tinted by the item's status instead. onStart registers the adapter
 * as the source's update listener and onStop removes it, so source callbacks reach the list only
 * between the two. Change and failure callbacks redraw the whole list, progress redraws one cell,
 * and a failure with a known campaign is also reported to the controller. Cell clicks go through
 * the view holder, which forwards its last bound position to the controller.
 */
package ru.pelraro.mrgservice.advertising.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import ru.pelraro.mrgservice.R;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingSliderController;

public class MRGSAdvertisingSliderAdapter extends RecyclerView.Adapter<MRGSAdvertisingSliderAdapter.MRGSAdvertisingSliderViewHolder> implements MRGSAdvertisingDataSource.MRGSAdvertisingDataSourceUpdateListener {
    private final MRGSAdvertisingDataSource _dataSource;
    private final MRGSAdvertisingSliderController _controller;
    private final Context _context;

    private static final int FIRST_CELL = 1;
    private static final int LAST_CELL = 2;
    private static final int SINGLE_CELL = 3;
    private static final int DEFAULT_CELL = 0;

    private static final int BORDER_LANDSCAPE = 70;
    private static final int BORDER_PORTRAIT = 30;
    private static final int CELL_SPACING_LANDSCAPE = 8;
    private static final int CELL_SPACING_PORTRAIT = 5;
    private static final int ROUND_CORNER_RADIUS = 10;

    private int _cellWidth;
    private int _cellHeight;
    private float _cornerRadius;

    public MRGSAdvertisingSliderAdapter(MRGSAdvertisingDataSource dataSource,
                                 MRGSAdvertisingSliderController controller,
                                 Context context) {
        this._dataSource = dataSource;
        this._controller = controller;
        this._context = context;
        // The 10 dp radius is converted to pixels once, so a density of 2.0 gives 20 px for every
        // rounded banner.
        this._cornerRadius = ROUND_CORNER_RADIUS * context.getResources().getDisplayMetrics().density;
    }

    public void onStart() {
        // The listener is set before the source starts, so callbacks raised while it starts can
        // reach this adapter; onStop clears it only after the source has stopped.
        _dataSource.setDelegate(this);
        _dataSource.onStart();
    }

    public void onStop() {
        _dataSource.onStop();
        _dataSource.setDelegate(null);
    }

    @Override
    public MRGSAdvertisingSliderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(_context);
        float density = _context.getResources().getDisplayMetrics().density;

        // Inflating with a null root ignores the root's layout_ attributes, so the size and
        // margins are set through rootParams below.
        @SuppressLint("InflateParams")
        View rootView = inflater.inflate(R.layout.slider_cell_layout, null);

        ImageView imageView = rootView.findViewById(R.id.banner);
        ProgressBar progressBar = rootView.findViewById(R.id.progress_bar);

        // The cell is landscape when the parent is wider than tall; a null parent counts as
        // portrait and yields a zero-sized cell.
        boolean landscape = parent != null && parent.getHeight() < parent.getWidth();
        int borders = landscape ? BORDER_LANDSCAPE : BORDER_PORTRAIT;
        int cellSpace = landscape ? CELL_SPACING_LANDSCAPE : CELL_SPACING_PORTRAIT;

        _cellHeight = parent == null ? 0 : parent.getHeight();
        // The width leaves one border on each side, e.g. a 1080 px portrait parent at density 3
        // gives 1080 - 3*30*2 = 900 px. These fields are shared, so every bind uses the size from
        // the most recently created holder.
        _cellWidth = parent == null ? 0 : parent.getWidth() - (int) (density * borders * 2);

        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(_cellWidth, _cellHeight);
        rootParams.gravity = Gravity.CENTER;

        // getItemViewType only returns these four values, so every cell gets one of the margin
        // layouts.
        switch (viewType) {
            case FIRST_CELL: {
                setLayoutParamsForFirstCell(rootParams, borders, cellSpace, density);
                break;
            }
            case LAST_CELL: {
                setLayoutParamsForLastCell(rootParams, borders, cellSpace, density);
                break;
            }
            case DEFAULT_CELL: {
                setLayoutParamsForDefaultCell(rootParams, borders, cellSpace, density);
                break;
            }
            case SINGLE_CELL: {
                setLayoutParamsForSingleCell(rootParams, borders, cellSpace, density);
                break;
            }
        }

        rootView.setLayoutParams(rootParams);

        MRGSAdvertisingSliderViewHolder holder = new MRGSAdvertisingSliderViewHolder(rootView, imageView, progressBar);
        // The holder listens for clicks on the whole cell, not only on the image.
        rootView.setOnClickListener(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(MRGSAdvertisingSliderViewHolder holder, int position) {
        ImageView imageView = holder.getImageView();
        // A null bitmap means the image cannot be shown yet, so the spinner is shown instead.
        Bitmap bitmap = _dataSource.getBitmap(position, _cellWidth, _cellHeight);

        if (bitmap != null) {
            holder.getProgressBar().setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // A new rounded drawable is built on every bind from whatever bitmap the source
            // returns.
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(_context.getResources(), bitmap);
            drawable.setCornerRadius(this._cornerRadius);
            imageView.setImageDrawable(drawable);

        } else {
            holder.getProgressBar().setVisibility(View.VISIBLE);
            setProgressStatus(holder.getProgressBar(), _dataSource.getStatus(position));
            imageView.setVisibility(View.GONE);
        }

        // Stored on every bind, so a click reports the position this holder was last bound to.
        holder.setPosition(position);
    }

    private void setProgressStatus(ProgressBar progressBar, int status) {
        progressBar.getIndeterminateDrawable().setColorFilter(getColorFilterForStatus(status), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Maps a status to a spinner tint, e.g. 30 gives yellow; 0 and any value outside the six cases
     * both give green.
     */
    private int getColorFilterForStatus(int status) {
        switch (status) {
            case 0: {
                return Color.GREEN;
            }
            case 10: {
                return Color.BLUE;
            }
            case 20: {
                return Color.CYAN;
            }
            case 30: {
                return Color.YELLOW;
            }
            case 40: {
                return Color.MAGENTA;
            }
            case 50: {
                return Color.RED;
            }
            default: {
                return Color.GREEN;
            }
        }
    }

    @Override
    public int getItemCount() {
        return _dataSource.getSize();
    }

    @Override
    public int getItemViewType(int position) {
        // A single item is checked first, so it gets borders on both sides rather than first-cell
        // margins. With three items, positions 0, 1 and 2 give FIRST, DEFAULT and LAST.
        if (getItemCount() == 1) {
            return SINGLE_CELL;
        }
        if (position == 0) {
            return FIRST_CELL;
        }
        if (position == getItemCount() - 1) {
            return LAST_CELL;
        }
        return DEFAULT_CELL;
    }

    /**
     * Neighbouring cells each add cellSpace, so the gap between two cells is twice that, e.g. 10 +
     * 10 px in portrait at density 2. The outer border equals the width cut made in
     * onCreateViewHolder.
     */
    private void setLayoutParamsForFirstCell(LinearLayout.LayoutParams layoutParams, int borders, int cellSpace, float density) {
        layoutParams.setMargins((int) (borders * density), 0, (int) (cellSpace * density), 0);
    }

    private void setLayoutParamsForLastCell(LinearLayout.LayoutParams layoutParams, int borders, int cellSpace, float density) {
        layoutParams.setMargins((int) (cellSpace * density), 0, (int) (borders * density), 0);
    }

    private void setLayoutParamsForDefaultCell(LinearLayout.LayoutParams layoutParams, int borders, int cellSpace, float density) {
        layoutParams.setMargins((int) (cellSpace * density), 0, (int) (cellSpace * density), 0);
    }

    private void setLayoutParamsForSingleCell(LinearLayout.LayoutParams layoutParams, int borders, int cellSpace, float density) {
        // With a border on both sides, the margins plus the reduced width add up exactly to the
        // parent's width.
        layoutParams.setMargins((int) (borders * density), 0, (int) (borders * density), 0);
    }

    @Override
    public void onItemChanged(int position) {
        // The position is not used; the whole list is redrawn.
        notifyDataSetChanged();
    }

    @Override
    public void onItemFailed(@Nullable MRGSAdvertisingCampaign campaign, String errorMessage) {
        // Without a campaign nothing is reported, but the list is still redrawn.
        if (campaign != null) {
            _controller.sendCampaignFailed(campaign.getId(), errorMessage);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onProgress(int progress, int position) {
        // Only the cell at this position is rebound, which refreshes its spinner or image.
        notifyItemChanged(position);
    }

    /**
     * Keeps the cell's image and spinner views and acts as the cell's click listener.
     */
    class MRGSAdvertisingSliderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView _imageView;
        private ProgressBar _progressBar;
        private int _position;

        MRGSAdvertisingSliderViewHolder(View itemView, ImageView imageView, ProgressBar progressBar) {
            super(itemView);
            this._imageView = imageView;
            this._progressBar = progressBar;
        }

        ImageView getImageView() {
            return _imageView;
        }

        ProgressBar getProgressBar() {
            return _progressBar;
        }

        void setPosition(int pos) {
            _position = pos;
        }

        @Override
        public void onClick(View view) {
            // The controller receives the position from the last bind.
            _controller.onClickSliderAtPosition(_position);
        }
    }
}
