/*
 * Waits once for ProductImageFragment2's image pager to be measured, then loads the product's
 * photo attachments and sets up the pager adapter with the measured size and a click handler.
 */
package app.customer.ui;

import android.view.ViewTreeObserver;

import app.adapter.PhotoPagerAdapter;
import app.config.BillType;
import app.data.Table;
import app.sales.query.SalesQueries;

public class PagerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        public final ProductImageFragment2 owner;

        public PagerLayoutListener(ProductImageFragment2 instance)
        {
            owner = instance;
        }

        @Override
        public void onGlobalLayout()
        {
            ProductImageFragment2 _this = owner;
            // The listener removes itself first, so later layout passes do not reload the
            // attachments.
            _this.imagePager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            _this.initialPosition = _this.imagePager.getWidth();
            _this.imageSize = _this.imagePager.getHeight();

            Table table;
            if (_this.product != null)
            {
                table = SalesQueries.getAttachments(_this.product.productId, BillType.CPZP);
            }
            else
            {
                table = null;
            }

            // The table is null only when there is no product, and then the empty stub is
            // inflated. An empty non-null table still gets an adapter, with zero dots.
            if (table != null)
            {
                if (table.getRowCount() > 0)
                {
                    // A limit of rowCount minus 1 keeps every page alive, e.g. 4 photos give a
                    // limit of 3.
                    _this.imagePager.setOffscreenPageLimit(table.getRowCount() - 1);
                }

                // 初始化适配器
                PhotoPagerAdapter adapter = _this.imageAdapter;
                adapter.context = _this.getActivity();
                adapter.table = table;
                adapter.selectedPosition = _this.initialPosition;
                adapter.imageSize = _this.imageSize;
                adapter.clickListener = (v) ->
                {
                    _this.onImageClick(table, v);
                };

                _this.imagePager.setAdapter(_this.imageAdapter);
                _this.addDots(table.getRowCount());
            }
            else
            {
                _this.emptyStub.inflate();
            }
        }
    }
