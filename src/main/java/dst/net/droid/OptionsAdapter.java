/*
 * Shows a grid of square option tiles, one ImageView per node of the folder that the constructor
 * fetches once through Item.GetOptionals. For each position, getView first copies the selected
 * piece's tariffs onto the node, then builds a bitmap: an image from GetImageRendered if there is
 * one, else a stored article image, else a coloured square with text, or the folder drawable for
 * folders. Tiles that are not folders get a price band from drawPrice. Every tile gets a click
 * listener that passes the node to the hosting activity, which must be a MultiOptionalAct when
 * more than one option may be chosen and a SingleOptionalAct otherwise.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dst.net.jsonObj.ArticleOptionInfoData;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.PieceOptionInfoData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class OptionsAdapter extends BaseAdapter {
	private final Context mContext;
	/**
	 * A value of 1 selects single-choice behaviour: the tile size comes from
	 * Parameters.ArticleColumns, clicks go to SingleOptionalAct, and the pending-free price check
	 * is skipped.
	 */
	private final int _numMaxOptions;
	/**
	 * A negative piece skips the tariff copy in getView.
	 */
	private final int _piece;
	private final ItemData _folder;

	public OptionsAdapter(int folderNumber, int numMaxOptions, int piece, boolean isLine, Activity context, AndroidOperations.ResultInterface resultInterface) throws IOException {
		System.gc();

		mContext = context;
		_numMaxOptions = numMaxOptions;
		_piece = piece;
		// Every later call reads this folder, so its Nodes list fixes both the count and the order
		// of the grid.
		_folder = Item.GetOptionals(folderNumber, piece, isLine, context, resultInterface);
	}

	@Override
	public int getCount() {
		return _folder.Nodes.size();
	}

	@Override
	public Object getItem(int index) {
		return _folder.Nodes.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The id is the node's Number, not its position in the list.
		return _folder.Nodes.get(index).Number;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.i("getView()", "GETTING VIEW_POSITION[" + position + "]" + (convertView != null ? convertView.toString() : "null"));

		final ItemDataNode node = _folder.Nodes.get(position);

		// Only the first option entry whose Number matches is examined, and only its first
		// matching piece is used. The assignment to Tar changes the node held in the folder, so
		// the value stays for later calls.
		if (_piece >= 0 && _folder.OptNodes != null) {
			for (ArticleOptionInfoData opt : _folder.OptNodes) {
				if (opt.Number == node.Number) {
					if (opt.Pieces != null) {
						for (PieceOptionInfoData piece : opt.Pieces) {
							if (piece.Number == _piece) {
								node.Tar = piece.Tariffs;
								break;
							}
						}
					}

					// The loop stops at the matching option even if none of its pieces matched,
					// which leaves Tar unchanged.
					break;
				}
			}
		}

		ImageView imageView = null;
		// Views passed back for reuse keep the crop and padding set when they were first created.
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(2, 2, 2, 2);
		} else {
			imageView = (ImageView) convertView;
		}

		ImageView result = imageView;
		Bitmap bitmap = null;

		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		int x = display.getWidth();
		// Three tiles fill 65% of the screen width, less a 4 px margin. For example, a width of
		// 1080 gives 1080*0.65/3 - 4 = 230.
		int size = (int) (x * 0.65 / 3 - 4);

		// In single-choice mode the full width is split into ArticleColumns. With 4 columns and a
		// width of 1080, each tile is 266 px.
		if (_numMaxOptions == 1)
			size = x / Parameters.ArticleColumns - 4;

		// A node numbered 0 never uses a stored image and always falls through to the drawn tile.
		if (_folder.GetImageRendered(node.Number) != null && node.Number != 0) {
			byte[] b = _folder.GetImageRendered(node.Number);
			Bitmap bit2 = BitmapFactory.decodeByteArray(b, 0, b.length);

			bitmap = Bitmap.createScaledBitmap(bit2, size, size, true);
		} else {
			try {
				// Only folders keep this drawable; the branch below replaces it for articles.
				Bitmap bitmap1 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.folder);
				byte[] res;

				if (!node.IsFolder) {
					boolean imgLoaded = false;
					Bitmap bitmapNew;

					byte[] nodeImage = _folder.GetImageByNumber(node.Number);
					if (nodeImage != null && node.Number != 0) {
						Bitmap bit = BitmapFactory.decodeByteArray(nodeImage, 0, nodeImage.length);

						bitmapNew = Bitmap.createScaledBitmap(bit, size, size, true);
						imgLoaded = true;
					} else {
						// With no stored image, the tile is a solid square in BackColor. If
						// parseColor fails, the catch below leaves bitmap null.
						bitmapNew = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmapNew);

						RectF rectf = new RectF(0, 0, size, size);

						Paint paint = new Paint();
						paint.setStyle(Paint.Style.FILL);
						paint.setAntiAlias(false);
						paint.setColor(Color.parseColor(node.BackColor));

						canvas.drawRect(rectf, paint);

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						bitmapNew.compress(Bitmap.CompressFormat.JPEG, 80, stream);
						res = stream.toByteArray();
					}

					bitmap1 = bitmapNew;

					// A drawn square gets all four descriptions in TextColor. A stored image gets
					// only Description1 on a white band at its bottom.
					if (!imgLoaded) {
						bitmap1 = drawTextToBitmap(mContext, bitmap1, node.Description1, node.Description2, node.Description3, node.Description4, Color.parseColor(node.TextColor));
					} else {
						bitmap1 = drawTextToBitmapAtBottom(mContext, bitmap1, node.Description1);
					}

					// The corners are rounded with an 8 px radius, but only on tiles built in this
					// branch.
					bitmap1 = getRoundedCornerBitmap(bitmap1, 8);
					bitmap = bitmap1;
				} else {
					bitmap1 = drawTextToBitmap(mContext, bitmap1, node.Description1, node.Description2, node.Description3, node.Description4, Color.BLACK);

					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap1.compress(Bitmap.CompressFormat.JPEG, 80, stream);
					res = stream.toByteArray();
					bitmap = bitmap1;
				}
			} catch (Exception ex1) {
				// Any failure while drawing leaves bitmap null. drawPrice then returns null, and
				// the tile shows no image.
				AndroidOperations.AppendLog("OA_RemoveLine:" + ex1.getMessage());
			}
		}

		String sVatMulti = null;

		// Folders have no price band.
		if (!node.IsFolder) {
			double vatMulti = node.GetPriceTariff();
			sVatMulti = Parameters.MoneyFormatNoSymbol.format(vatMulti);

			String sPrice;

			// Articles whose price is asked for at sale time show "??" instead of the formatted
			// tariff.
			if (node.AskPrice)
				sPrice = "??";
			else
				sPrice = sVatMulti;

			sVatMulti = "+" + sPrice;

			// options still pending as free are shown without price
			if (_numMaxOptions != 1 && ((MultiOptionalAct) mContext).PendingFreeOptionsByNumber(node.Number))
				bitmap = drawPrice(mContext, bitmap, "0,00");
			else
				bitmap = drawPrice(mContext, bitmap, sVatMulti);
		}

		result.setImageBitmap(bitmap);

		// The listener is set again on every bind, so a reused view always reports the node for
		// its current position.
		result.setOnClickListener(v -> {
			Animation fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.scaledown_alpha);
			fadeIn.setDuration(100);

			if (_numMaxOptions != 1) {
				// In multi-choice mode, clicks are ignored while the activity has
				// _acceptArticleClicks set to false; no animation plays then.
				if (((MultiOptionalAct) mContext)._acceptArticleClicks) {
					result.startAnimation(fadeIn);
					((MultiOptionalAct) mContext).EventDataClick(node, result);
				}
			} else {
				result.startAnimation(fadeIn);
				((SingleOptionalAct) mContext).EventDataClick(node);
			}
		});

		return result;
	}

	/**
	 * Returns an edited copy and leaves the input bitmap unchanged. The text is measured in bold
	 * at SizeFont times the screen density.
	 */
	public Bitmap drawTextToBitmapAtBottom(Context mContext, Bitmap bitmap, String text) {
		// prepare canvas

		Resources resources = mContext.getResources();
		float scale = resources.getDisplayMetrics().density;

		Bitmap bitmapConfig = bitmap.copy(bitmap.getConfig(), true);

		Paint paintBlab;

		paintBlab = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBlab.setColor(Color.rgb(0, 0, 0));
		// text size in pixels
		paintBlab.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
		paintBlab.setTextSize(Parameters.SizeFont * scale);
		Rect bounds = new Rect();
		paintBlab.getTextBounds(text, 0, text.length(), bounds);

		// draw text on a white band at the bottom of the Canvas

		paintBlab.setTypeface(Typeface.DEFAULT_BOLD);

		int x = 3;
		// The band starts 5 px above the text height and runs to the bottom. For a 230 px tile and
		// 20 px text, that is y 205 to 230, with the baseline at 228.
		int y1 = (bitmapConfig.getHeight() - bounds.height()) - 5;
		int y2 = bitmapConfig.getHeight() - 2;

		RectF rectf;

		Canvas canvas = new Canvas(bitmapConfig);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		rectf = new RectF(x, y1, bitmapConfig.getWidth(), bitmapConfig.getHeight());

		// An empty text draws no band.
		if (!text.isEmpty())
			canvas.drawRect(rectf, paint);

		canvas.drawText(text, x, y2, paintBlab);

		return bitmapConfig;
	}

	public Bitmap drawPrice(Context mContext, Bitmap bit, String sVatMulti) {
		// prepare canvas

		Resources resources = mContext.getResources();
		float scale = resources.getDisplayMetrics().density;

		// A null bitmap comes back as null, so a failed tile render is passed through unchanged.
		if (bit == null)
			return null;
		Bitmap bmp = bit.copy(bit.getConfig(), true);

		Paint paintBlab;

		paintBlab = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBlab.setColor(Color.WHITE);
		// text size in pixels
		paintBlab.setTextSize(Parameters.SizeFont * scale);
		Rect bounds = new Rect();
		paintBlab.getTextBounds(sVatMulti, 0, sVatMulti.length(), bounds);

		// draw text right aligned on a black band at the top of the Canvas

		paintBlab.setTextAlign(Paint.Align.RIGHT);

		// The band covers the right two thirds of the tile. On a 230 px tile it runs from x 76 to
		// 230.
		int x = bmp.getWidth() / 3;
		int x2 = bmp.getWidth() - 2;
		// The baseline sits at the text height, so the text touches the top edge. The band is 2 px
		// taller than the text.
		int y = bounds.height();

		int y1 = 0;
		int y2 = bounds.height() + 2;
		RectF rectf = new RectF(x, y1, bmp.getWidth(), y2);


		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);

		// An empty string leaves the copy unchanged.
		if (!sVatMulti.isEmpty()) {
			canvas.drawRect(rectf, paint);
			canvas.drawText(sVatMulti, x2, y, paintBlab);
		}

		return bmp;
	}

	/**
	 * Four lines, each centred horizontally and stacked upward from 6 px above the bottom. Every
	 * text must be non-null, because its length is read. Widths are measured in the bold
	 * typeface that draws them.
	 */
	public Bitmap drawTextToBitmap(Context mContext, Bitmap bitmap, String text1, String text2, String text3, String text4, int fontColor) {

		// prepare canvas
		Resources resources = mContext.getResources();
		float scale = resources.getDisplayMetrics().density;

		Bitmap bitmapConfig = bitmap.copy(bitmap.getConfig(), true);

		Paint paintBlab1;
		Paint paintBlab2;
		Paint paintBlab3;
		Paint paintBlab4;

		paintBlab1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBlab2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBlab3 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBlab4 = new Paint(Paint.ANTI_ALIAS_FLAG);

		// These lines use a fixed size of 12, not Parameters.SizeFont.
		float size = 12;

		paintBlab1.setTextSize(size * scale);
		paintBlab2.setTextSize(size * scale);
		paintBlab3.setTextSize(size * scale);
		paintBlab4.setTextSize(size * scale);

		paintBlab1.setColor(fontColor);
		paintBlab2.setColor(fontColor);
		paintBlab3.setColor(fontColor);
		paintBlab4.setColor(fontColor);

		Rect bounds1 = new Rect();
		Rect bounds2 = new Rect();
		Rect bounds3 = new Rect();
		Rect bounds4 = new Rect();

		// Vertical Size
		paintBlab1.getTextBounds("Z", 0, 1, bounds1);
		// The line height is measured on "Z" before the bold face is set, and all four lines use
		// it.
		int vsize = bounds1.height();

		Typeface bold = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		paintBlab1.setTypeface(bold);
		paintBlab2.setTypeface(bold);
		paintBlab3.setTypeface(bold);
		paintBlab4.setTypeface(bold);

		// sizes
		paintBlab1.getTextBounds(text1, 0, text1.length(), bounds1);
		paintBlab2.getTextBounds(text2, 0, text2.length(), bounds2);
		paintBlab3.getTextBounds(text3, 0, text3.length(), bounds3);
		paintBlab4.getTextBounds(text4, 0, text4.length(), bounds4);

		// draw text horizontally centered, lines stacked from the bottom
		int x1 = (bitmapConfig.getWidth() - bounds1.width()) / 2;
		int x2 = (bitmapConfig.getWidth() - bounds2.width()) / 2;
		int x3 = (bitmapConfig.getWidth() - bounds3.width()) / 2;
		int x4 = (bitmapConfig.getWidth() - bounds4.width()) / 2;
		// Each line sits vsize + 6 px above the one below it. For a 230 px tile with vsize 26, the
		// baselines fall at 128, 160, 192 and 224. Text wider than the tile gets a negative x and
		// is clipped on both sides.
		int y4 = bitmapConfig.getHeight() - 6;
		int y3 = y4 - vsize - 6;
		int y2 = y3 - vsize - 6;
		int y1 = y2 - vsize - 6;

		Canvas canvas = new Canvas(bitmapConfig);
		canvas.drawText(text1, x1, y1, paintBlab1);
		canvas.drawText(text2, x2, y2, paintBlab2);
		canvas.drawText(text3, x3, y3, paintBlab3);
		canvas.drawText(text4, x4, y4, paintBlab4);

		return bitmapConfig;
	}

	public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = Color.WHITE;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The white rounded rectangle, drawn on a transparent canvas, acts as a mask.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the mask is opaque, so the four corners become
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
}
