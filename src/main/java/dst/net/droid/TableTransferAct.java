/*
 * Moves sale lines of the current order between two lists so the user can choose what to send from
 * the origin table or customer to a destination. The left list starts with a clone of each line in
 * AndroidOperations.OrderData.SaleLines; the right list holds the lines picked for transfer and is
 * published as AndroidOperations.itemsSelected. Taps on lines arrive through OnLineChanged and
 * EditAmount, which move units with SomeArticlesL1 (left to right) or SomeArticlesL2 (right to
 * left). The send buttons start child screens for a customer, a sub-order or a table number, and
 * their results in onActivityResult either close this screen or return the picked lines to the
 * left via RestoreOriginalTable.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import dst.net.jsonObj.FreezeSalesOrderLine;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Request codes used with startActivityForResult are 0 for quantity, 1 for customer, 2 for
 * sub-order, 3 for destination table and 4 for table members; onActivityResult branches on them.
 */
@SuppressWarnings("SpellCheckingInspection")
public class TableTransferAct extends Activity {

    public int CurrentPosition;
    /**
     * Lines picked for transfer (right list), shown through m_adapter2; it stays empty when the
     * whole table is transferred.
     */
    private final ArrayList<FreezeSalesOrderLine> _items = new ArrayList<>();
    /**
     * Lines still on the origin side (left list), shown through m_adapter; units moved right are
     * subtracted here and added back by RestoreOriginalTable.
     */
    private final ArrayList<FreezeSalesOrderLine> _itemsOriginal = new ArrayList<>();
    private RegisterLinesTransferAdapter m_adapter, m_adapter2;
    private ListView _registerLines, _registerLinesSelectArticles;
    /**
     * _pressedCancel blocks a second cancel tap, _pressedTable2 is true while the destination list
     * is shown, and _selectList1 records whether the last touched line came from the left list.
     */
    private boolean _pressedCancel, _pressedTable2, _selectList1;
    private Button btnSendSubOrder;
    /**
     * Quantity of the line passed to the quantity dialog, kept as the upper bound for the value
     * that comes back under request code 0.
     */
    private double _quantity;
    private AndroidOperations _andOP;
    private String _reason;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.tabletransfer);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // no rotar

        /*** OBTENER VARIABLES PASADAS POR EL BUNDLE ***/
        final Bundle b = this.getIntent().getExtras();
        // Passed unchanged to the child screens started from the send buttons and to step 3.
        _reason = b.getString("reason", "");

        /*** ASIGNAR VARIABLES ***/
        _pressedCancel = false;
        _pressedTable2 = false;
        _selectList1 = false;

        /*** CREAR DESHACER TRANSFERENCIA ***/
        for (int i = 0; i < AndroidOperations.OrderData.SaleLines.size(); i++)
            _itemsOriginal.add(AndroidOperations.OrderData.SaleLines.get(i).clone());

        /*** LOCALIZAR COMPONENTES DE LA VENTANA ***/
        final Button btnAllTables = findViewById(R.id.btnAllTable);
        final Button btnCancelTransfer = findViewById(R.id.chgbtnCancelTransfer);
        final Button btnSelectArticle = findViewById(R.id.btnSelectArticle);
        final TextView textMesaDest = findViewById(R.id.textMesaDestino);
        final TextView textMesaOrig = findViewById(R.id.textMesaOrigen);
        final Button btnSendTransfer = findViewById(R.id.btnSendTransfer);
        final Button btnSendTransferCustomer = findViewById(R.id.btnSendTransferCustomer);
        btnSendSubOrder = findViewById(R.id.btnSendTransferSubOrder);

        // The destination header and list stay hidden until the select-articles button is pressed;
        // until then a send transfers the whole table.
        textMesaDest.setVisibility(View.INVISIBLE);
        btnSendSubOrder.setVisibility(View.INVISIBLE);

        // Only one of the two mode buttons is enabled at a time, and each click handler swaps
        // them.
        btnSelectArticle.setEnabled(true);
        btnAllTables.setEnabled(false);

        /*** Recoger texto de Cabecera (Número de Mesa o Número de Cliente) ***/
        if (AndroidOperations.CurrentCustomer != null && AndroidOperations.CurrentCustomer.Number > 0 && AndroidOperations.CurrentTable == 0)
            textMesaOrig.setText(getString(R.string.OriginalCustomer) + " " + AndroidOperations.CurrentCustomer.Number + " " + AndroidOperations.CurrentCustomer.Description);
        else if (AndroidOperations.CurrentTableSubOrder > 0) {
            // The sub-order index is shown one higher, so table 7 with CurrentTableSubOrder 2
            // shows "7/3".
            textMesaOrig.setText(textMesaOrig.getText().toString() + " " + AndroidOperations.CurrentTable + "/" + (AndroidOperations.CurrentTableSubOrder+1));
        } else
            textMesaOrig.setText(textMesaOrig.getText().toString() + " " + AndroidOperations.CurrentTable);


        /*** INICIALIZAR LA LISTA DE ARTÍCULOS DE LA MESA ORIGEN ***/
        _registerLines = findViewById(R.id.listArticlesTable);
        // The left adapter is built over _itemsOriginal, so SomeArticlesL1 and
        // RestoreOriginalTable edit that list through it.
        m_adapter = new RegisterLinesTransferAdapter(this, R.layout.registeritem, _itemsOriginal);

        /*** INICIALIZAR LA LISTA DE ARTÍCULOS DE LA MESA DESTINO ***/
        _registerLinesSelectArticles = findViewById(R.id.listSelectArticles);
        // The right adapter is built over _items; it is attached to its ListView only when the
        // destination list becomes visible.
        m_adapter2 = new RegisterLinesTransferAdapter(this, R.layout.registeritem, _items);
        /****************************************************************************************************/
        _registerLinesSelectArticles.setVisibility(View.INVISIBLE);
        /****************************************************************************************************/
        _registerLines.setAdapter(m_adapter);

        // Used to show warning and error dialogs from the handlers below.
        _andOP = new AndroidOperations(this);

        // Tema
        final LinearLayout background = findViewById(R.id.background);
        background.setBackgroundResource(Parameters.ThemeGradient);

        textMesaOrig.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        textMesaDest.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        btnAllTables.setBackgroundResource(Parameters.ThemeButton);
        btnCancelTransfer.setBackgroundResource(Parameters.ThemeAltButton);
        btnSelectArticle.setBackgroundResource(Parameters.ThemeButton);
        btnSendTransfer.setBackgroundResource(Parameters.ThemeButton);
        btnSendTransferCustomer.setBackgroundResource(Parameters.ThemeButton);
        btnSendSubOrder.setBackgroundResource(Parameters.ThemeButton);

        btnAllTables.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnCancelTransfer.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnSelectArticle.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnSendTransfer.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnSendTransferCustomer.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnSendSubOrder.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        /*** BOTÓN CANCELAR ***/
        btnCancelTransfer.setOnClickListener(v -> {
            // Ignores repeated taps after the first one has already ended the screen.
            if (_pressedCancel)
                return;

            _pressedCancel = true;

            // The result is set and finish() is requested before the lines are returned; finish()
            // does not stop this handler, so RestoreOriginalTable still runs.
            setResult(RESULT_CANCELED);
            finish();

            RestoreOriginalTable();
        });

        /*** BOTÓN SELECCIONAR ARTICULOS ***/
        btnSelectArticle.setOnClickListener(v -> {
            // A second tap while the destination list is already open does nothing.
            if (_pressedTable2)
                return;

            _pressedTable2 = true;

            // VISUALIZAR MESA DESTINO
            textMesaDest.setVisibility(View.VISIBLE);
            _registerLinesSelectArticles.setVisibility(View.VISIBLE);
            // The adapter is attached here, so the right list is first bound when selection mode
            // starts.
            _registerLinesSelectArticles.setAdapter(m_adapter2);

            btnSelectArticle.setEnabled(false);
            btnAllTables.setEnabled(true);
        });

        /*** BOTÓN RESTAURAR TABLA COMPLETA ***/
        btnAllTables.setOnClickListener(v -> {
            // Leaving selection mode hides the destination side and the sub-order button and puts
            // every picked line back on the left.
            textMesaDest.setVisibility(View.INVISIBLE);
            _registerLinesSelectArticles.setVisibility(View.INVISIBLE);
            btnSendSubOrder.setVisibility(View.INVISIBLE);
            RestoreOriginalTable();

            // Clearing the flag makes OnLineChanged and EditAmount ignore taps again until
            // selection mode is re-entered.
            _pressedTable2 = false;

            btnSelectArticle.setEnabled(true);
            btnAllTables.setEnabled(false);
        });

        /*** BOTÓN TRANSFERIR ***/
        btnSendTransfer.setOnClickListener(v -> {
            // In selection mode an empty pick is refused; outside selection mode _items is empty
            // and the whole table is sent.
            if (_pressedTable2 && _items.isEmpty()) {
                _andOP.ShowMessage(getString(R.string.TransferEmptyTitle), getString(R.string.TransferEmpty));
                return;
            }

            // Caller 1 is passed to the table picker; its result comes back under request code 3.
            final Intent intentMesaDestino = new Intent(this, SelectTableNumberAct.class);
            intentMesaDestino.putExtra("caller", 1);
            intentMesaDestino.putExtra("reason", _reason);
            startActivityForResult(intentMesaDestino, 3);
        });

        /*** BOTÓN TRANSFERIR A CLIENTE ***/
        btnSendTransferCustomer.setOnClickListener(v -> {
            if (_pressedTable2 && _items.isEmpty()) {
                _andOP.ShowMessage(getString(R.string.TransferEmptyTitle), getString(R.string.TransferEmpty));
                return;
            }

            final Intent intentSelectCustomer = new Intent(this, SelectCustomerAct.class);
            intentSelectCustomer.putExtra("caller", 1);
            intentSelectCustomer.putExtra("reason", _reason);
            // The customer picker returns under request code 1.
            startActivityForResult(intentSelectCustomer, 1);
        });

        /*** BOTÓN TRANSFERIR A SUBCUENTA ***/
        btnSendSubOrder.setOnClickListener(v -> {
            // With both table-member parameters on, the member count is asked first (code 4), and
            // that result then opens the sub-order picker (code 2).
            if (Parameters.TCRequestTableMember && Parameters.TCAskTableMembersOnTransfer) {
                final Intent intentAskTableMembers = new Intent(this, AskTableMembersAct.class);
                intentAskTableMembers.putExtra("newsale", false);
                intentAskTableMembers.putExtra("reason", _reason);
                startActivityForResult(intentAskTableMembers, 4);
            } else {
                final Intent intentRequestSubOrder = new Intent(this, RequestSubOrderAct.class);
                intentRequestSubOrder.putExtra("transfermode", false);
                intentRequestSubOrder.putExtra("reason", _reason);
                // Goes straight to the sub-order picker, whose result is handled under request
                // code 2.
                startActivityForResult(intentRequestSubOrder, 2);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child that returns RESULT_FIRST_USER closes this screen with the same code, whatever
        // the request code, and skips publishing itemsSelected.
        if (resultCode == RESULT_FIRST_USER) {
            // Ha seleccionado un cliente, se cierra esta ventana y se envía a la caja
            this.setResult(RESULT_FIRST_USER);
            this.finish();

            return;
        }

        /** SELECCIONAR CLIENTE ***/
        if (requestCode == 1) {
            // The customer was chosen and the transfer done, so the screen closes with RESULT_OK.
            if (resultCode == RESULT_OK) {
                this.setResult(RESULT_OK);
                this.finish();
            }

            // On cancel the picked lines go back to the left list and the right list is refreshed.
            if (resultCode == RESULT_CANCELED) {
                RestoreOriginalTable(); // Cancelado por usuario: devolver artículos
                m_adapter2.notifyDataSetChanged();
            }
        }

        /*** SELECCIONAR SUBCUENTA DE LA MESA ***/
        else if (requestCode == 2) {
            // Any result other than RESULT_OK from the sub-order picker is handled as a cancel in
            // the else branch below.
            if (resultCode == RESULT_OK) {
                /*** OBTENER VARIABLES PASADAS POR EL BUNDLE ***/
                // Guardar número de subcuenta de origen de la transferencia
                final Bundle b = data.getExtras();
                final int isNewSubOrder = b.getInt("newsuborder", 0);          // 0 => SUBCUENTA EXISTENTE | 1 => NUEVA SUBCUENTA
                final int previousSubOrder = b.getInt("resultSubOrder", 0);    // IdSubOrder

                final int nextSubOrder = b.getInt("nextsuborder", 1);          // SubCuenta de la mesa de destino
                // The origin sub-order is read before CurrentTableSubOrder is overwritten with the
                // destination on the next line; reversing the two would make the same-sub-order
                // check below always compare against the new value.
                final int itemPrevSubOrder = AndroidOperations.CurrentTableSubOrder; // SubCuenta de la mesa de origen

                // Mesa destino = subcuenta seleccionada previamente
                AndroidOperations.CurrentTableSubOrder = nextSubOrder;

                // Step 3 runs in a started SelectTableNumberAct, whose result comes back under code 3.
                final Intent intentStep3 = new Intent(this, SelectTableNumberAct.class).putExtra("caller", 1).putExtra("reason", _reason);

                /*** INVOCAR PASO 3 DE SECUENCIA DE TRANSFERENCIA ***/
                /*      SUBCUENTA NUEVA     */
                if (isNewSubOrder == 1) {
                    // A new sub-order goes to step 3 with the next sub-order number and the flag
                    // "1" as a string extra.
                    startActivityForResult(intentStep3.putExtra("suborder", nextSubOrder).putExtra("newsuborder", "1"), 3);
                }
                /*  SUBCUENTA EXISTENTE  */
                else {
                    // Depende de si es la misma subcuenta o no
                    if (itemPrevSubOrder == previousSubOrder) {
                        // El usuario ha indicado que está en la misma subcuenta
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.TransferSubOrder))
                                .setIcon(R.drawable.ic_dialog_icon)
                                .setMessage(R.string.TransferSubOrderSame)
                                .setCancelable(false)
                                .setNeutralButton("Ok", (dialog, which) -> TableTransferAct.this.setResult(RESULT_OK))
                                .show();
                    } else {
                        // An existing, different sub-order is sent to step 3 with the chosen id
                        // and the flag "0".
                        startActivityForResult(intentStep3.putExtra("suborder", previousSubOrder).putExtra("newsuborder", "0"), 3);
                    }
                }
            } else {
                // Cancelled sub-order choice: the picked lines go back to the left list.
                RestoreOriginalTable();     // Cancelado por usuario: devolver artículos
                m_adapter2.notifyDataSetChanged();
            }
        }

        /** SELECCIONAR MESA DESTINO ***/
        else if (requestCode == 3) {
            // The destination table accepted the transfer, so this screen closes with RESULT_OK.
            if (resultCode == RESULT_OK) {
                this.setResult(RESULT_OK);
                this.finish();
            }

            // Cancelled table choice returns the picked lines to the left list.
            if (resultCode == RESULT_CANCELED) {
                RestoreOriginalTable(); // Cancelado por usuario: devolver artículos
                m_adapter2.notifyDataSetChanged();
            }
        }

        /*** PEDIR NUMERO DE COMENSALES PARA ABRIR MESA ***/
        else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                final Bundle bpeople = data.getExtras();
                // A missing extra reads as 1 member; a negative count is raised to 0.
                int tablemembers = bpeople.getInt("tablemembers", 1);
                if (tablemembers < 0)
                    tablemembers = 0;

                // Stored in AndroidOperations.desTableMembers before the sub-order picker is
                // opened.
                AndroidOperations.desTableMembers = tablemembers;

                final Intent intentSubOrder = new Intent(this, RequestSubOrderAct.class);
                intentSubOrder.putExtra("transfermode", false);
                // Continues the flow as if the sub-order button had been pressed without member
                // counting, so the result arrives under code 2.
                startActivityForResult(intentSubOrder, 2);
            }
        }

        /*** PEDIR CANTIDAD A INTRODUCIR ***/
        else if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // The dialog's new quantity, read as 1.0 if the extra is absent.
                final double newQty = data.getDoubleExtra("newQty", 1.0);

                // _selectList1 tells which list the edited line came from, as set by the latest
                // OnLineChanged call.
                if (_selectList1) {
                    // Quantities above the one shown in the dialog are refused with a warning; for
                    // example, with 3 on the line, 4 is refused and 2 is accepted.
                    if (newQty <= _quantity) {
                        final int index = m_adapter.getPosition();
                        final FreezeSalesOrderLine dl = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(index);

                        // A menu part never moves on its own: the menu's head line (same Menu,
                        // MenuPart false) is moved once, and SomeArticlesL1 then takes the whole
                        // menu with it.
                        if (dl.Menu > 0 && dl.MenuPart) {
                            for (int x = 0; x < m_adapter.getCount(); x++) {
                                final FreezeSalesOrderLine di = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(x);
                                if (di.Menu == dl.Menu && !di.MenuPart) {
                                    SomeArticlesL1(di);
                                    break;
                                }
                            }
                        } else {
                            // One call per unit; the loop runs while x is below newQty, so 2 makes
                            // two calls and 2.5 makes three.
                            for (int x = 0; x < newQty; x++) {
                                SomeArticlesL1(dl);
                            }
                        }
                    } else
                        _andOP.ShowMessage(this, getString(R.string.Warning), getString(R.string.AskQuantityInvalid));
                } else {
                    // Same checks for a line edited in the right list, moving units back to the
                    // left.
                    if (newQty <= _quantity) {
                        final int index = m_adapter2.getPosition();
                        final FreezeSalesOrderLine dl = (FreezeSalesOrderLine) _registerLinesSelectArticles.getItemAtPosition(index);

                        if (dl.Menu > 0 && dl.MenuPart) {
                            for (int x = 0; x < m_adapter2.getCount(); x++) {
                                final FreezeSalesOrderLine di = (FreezeSalesOrderLine) _registerLinesSelectArticles.getItemAtPosition(x);
                                if (di.Menu == dl.Menu && !di.MenuPart) {
                                    SomeArticlesL2(di);
                                    break;
                                }
                            }
                        } else {
                            for (int x = 0; x < newQty; x++) {
                                SomeArticlesL2(dl);
                            }
                        }
                    } else
                        _andOP.ShowMessage(this, getString(R.string.Warning), getString(R.string.AskQuantityInvalid));
                }
            }
        } else {
            // Any other request code closes this screen with RESULT_OK.
            this.setResult(RESULT_OK);
            this.finish();
        }

        /** PASAR LOS ITEMS SELECCIONADOS PREVIAMENTE**/
        AndroidOperations.itemsSelected = _items;
    }

    /*** RESTAURAR LA ÚLTIMA TRANSFERENCIA ***/
    protected void RestoreOriginalTable() {
        // Returns every picked line to the left list: a line with the same IdLine on the left gets
        // the quantity added, otherwise the line is appended, and then _items is cleared; with
        // nothing picked it does nothing.
        final ArrayList<FreezeSalesOrderLine> aux = new ArrayList<>();

        /*** AÑADIR COPIA DE ITEMS ***/
        for (int i = 0; i < _items.size(); i++)
            aux.add(_items.get(i).clone());

        /*** DEVOLVER LOS ITEMS SELECCIONADOS A LA TABLA ORIGEN ***/
        if (!_items.isEmpty()) {
            // With the left list empty, the picked lines are appended directly without any IdLine
            // matching.
            if (m_adapter.getSize() == 0) {
                for (int i = 0; i < _items.size(); i++) {
                    m_adapter.add(_items.get(i));
                }
            } else {
                // The loop walks the clones in aux rather than _items, since m_adapter2.remove can
                // change _items while the loop runs.
                final int aGuardar = aux.size();

                for (int y = 0; y < aGuardar; y++) {
                    final int idl = aux.get(y).IdLine;
                    boolean guardado = false;

                    // For example, left line IdLine 5 with quantity 2 and picked line IdLine 5
                    // with quantity 1 gives a left quantity of 3.
                    for (int x = 0; x < m_adapter.getSize(); x++) {
                        if (Objects.requireNonNull(m_adapter.getItem(x)).IdLine == idl) {
                            Objects.requireNonNull(m_adapter.getItem(x)).Quantity += aux.get(y).Quantity;
                            m_adapter2.remove(aux.get(y));
                            guardado = true;
                        }
                    }

                    // A line with no IdLine match on the left, such as one emptied there by moving
                    // its last unit, is appended as a new row.
                    if (!guardado) {
                        m_adapter.add(aux.get(y));
                    }
                }
            }

            /*** REFRESCAR TABLA 1 Y LIMPIAR 2 ***/
            m_adapter.notifyDataSetChanged();
            // Empties the right list so the next selection starts from nothing.
            _items.removeAll(_items); // lo limpiamos
        }
    }

    /*** METODO AL SELECCIONAR UN ARTICULO ***/
    public void OnLineChanged(RegisterLinesTransferAdapter adapter, FreezeSalesOrderLine dl, boolean mode) {
        // Called from the list adapters when a line is touched; lines move only while the
        // destination list is shown, and the sub-order button is updated on every call.
        if (_pressedTable2) {
            // Aqui se pasan las lineas seleccionadas
            if (adapter == m_adapter) {
                // Records the source list for the quantity result under request code 0.
                _selectList1 = true;

                // With mode true nothing moves; the call only records the source list and updates
                // the button, as when a quantity edit is about to follow.
                if (!mode) {
                    // Picking a menu part moves the whole menu, starting from its head line.
                    if (dl.Menu > 0 && dl.MenuPart) {
                        // Cogemos el menu
                        for (int x = 0; x < m_adapter.getCount(); x++) {
                            final FreezeSalesOrderLine di = m_adapter.getItem(x);
                            if (di.Menu == dl.Menu && !di.MenuPart) {
                                SomeArticlesL1(di);
                                break;
                            }
                        }
                    } else {
                        SomeArticlesL1(dl);
                    }
                }
            } else {
                // A tap on the right list moves units back to the left through SomeArticlesL2.
                _selectList1 = false;

                if (!mode) {
                    if (dl.Menu > 0 && dl.MenuPart) {
                        // Cogemos el menu
                        for (int x = 0; x < m_adapter2.getCount(); x++) {
                            final FreezeSalesOrderLine di = m_adapter2.getItem(x);
                            if (di.Menu == dl.Menu && !di.MenuPart) {
                                SomeArticlesL2(di);
                                break;
                            }
                        }
                    } else {
                        SomeArticlesL2(dl);
                    }
                }
            }

            /*** AÑADIR ITEMS SELECCIONADOS ***/
            AndroidOperations.itemsSelected = _items;
        }

        // The sub-order button shows only for a table sale with a selection: lines on the right, no
        // current customer (or one numbered 0) and a table above 0.
        if (!_items.isEmpty() && (AndroidOperations.CurrentCustomer == null || AndroidOperations.CurrentCustomer.Number == 0) && AndroidOperations.CurrentTable > 0) {
            // Sub-order transfer is offered only for a table sale with at least one picked line.
            btnSendSubOrder.setVisibility(View.VISIBLE);
        } else {
            btnSendSubOrder.setVisibility(View.INVISIBLE);
        }
    }

    private void SomeArticlesL2(FreezeSalesOrderLine dl) {
        // Moves one unit, or a menu line's whole quantity, from the right list back to the left,
        // merging by IdLine.
        final int idl = dl.IdLine;
        // Las líneas de menú se mueven completas; el resto de unidad en unidad
        final double uc = (dl.Menu > 0 ? dl.Quantity : 1);

        // Part of the line stays on the right; for example, quantity 3 and uc 1 leaves 2 on the
        // right.
        if (dl.Quantity - uc != 0) {
            // Como hay cantidad sin devolver buscamos la id de linea
            // y sumamos la unidad o si no hay creamos una linea.
            boolean guardado = false;

            // Each left row with the same IdLine receives uc, and the right line loses uc.
            for (int x = 0; x < m_adapter.getSize(); x++) {
                if (Objects.requireNonNull(m_adapter.getItem(x)).IdLine == idl) {
                    dl.Quantity -= uc;
                    Objects.requireNonNull(m_adapter.getItem(x)).Quantity += uc;
                    guardado = true;
                }
            }

            if (!guardado) {
                FreezeSalesOrderLine auxSL = dl.clone();
                auxSL.Quantity = uc;
                m_adapter.add(auxSL);
                dl.Quantity -= 1;
            }
        }
        // Como tiene una sola cantidad borramos la linea de la otra
        // con el idl 'identico',
        // y sumamos la unidad o si no hay creamos una linea.
        else {
            // The whole line leaves the right list: it is merged into a matching left row or
            // appended there as a clone with quantity uc.
            boolean guardado = false;
            for (int x = 0; x < m_adapter.getSize(); x++) {
                if (Objects.requireNonNull(m_adapter.getItem(x)).IdLine == idl) {
                    m_adapter2.remove(dl);
                    Objects.requireNonNull(m_adapter.getItem(x)).Quantity += uc;
                    guardado = true;
                }
            }
            if (!guardado) {
                FreezeSalesOrderLine auxSL = dl.clone();
                auxSL.Quantity = uc;
                m_adapter.add(auxSL);
                m_adapter2.remove(dl);
            }
        }

        // Movemos también el resto de líneas del mismo menú
        if (dl.Menu > 0) {
            // The other lines of the same menu follow recursively; the IdLine check keeps the line
            // just moved from being processed again.
            for (int x = 0; x < m_adapter2.getCount(); x++) {
                final FreezeSalesOrderLine di = m_adapter2.getItem(x);
                if (di.Menu == dl.Menu && di.IdLine != dl.IdLine) {
                    SomeArticlesL2(di);
                }
            }
        }

        /*** REFRESH ***/
        m_adapter.notifyDataSetChanged();
        m_adapter2.notifyDataSetChanged();
    }

    /**
     * Moves one unit, or a menu line's whole quantity, from the left list to the right, merging
     * with a right line of the same IdLine when there is one.
     */
    private void SomeArticlesL1(FreezeSalesOrderLine dl) {
        final int idl = dl.IdLine;
        boolean guardado = false;
        int newPos = 0;

        // Finds the right-list line with the same IdLine; if several match, newPos ends on the
        // last one.
        for (int i = 0; i < _items.size(); i++) {
            if (_items.get(i).IdLine == idl) {
                guardado = true;
                newPos = i;
            }
        }

        // Las líneas de menú se mueven completas; el resto de unidad en unidad
        final double uc = (dl.Menu > 0 ? dl.Quantity : 1);

        // No match on the right: a clone carrying uc is added to _items.
        if (!guardado) {
            if (dl.Quantity - uc != 0) {
                // Queda cantidad en la línea: creamos una línea nueva a la
                // derecha y restamos la cantidad movida de la izquierda.
                final int index = m_adapter.getPosition(dl);
                final double original = dl.Quantity;

                final FreezeSalesOrderLine auxS = dl.clone();
                auxS.Quantity = uc;
                _items.add(auxS);
                // For example, a left quantity of 3 with uc 1 becomes 2, and the right list gains
                // a line with 1.
                Objects.requireNonNull(m_adapter.getItem(index)).Quantity = (original - uc);
                m_adapter2.notifyDataSetChanged();
            }
            // Como tiene una sola cantidad borramos la linea de la
            // izquierda y mostramos la de la derecha
            else {
                m_adapter.remove(dl);
                final FreezeSalesOrderLine auxS = dl.clone();
                auxS.Quantity = uc;
                _items.add(auxS);
                m_adapter2.notifyDataSetChanged();
            }
        } else {
            // A match on the right: uc is added to it instead of creating a second row for the
            // same IdLine.
            if (dl.Quantity - uc != 0) {
                // Queda cantidad en la línea: sumamos a la línea existente
                // de la derecha y restamos de la izquierda.
                final int index = m_adapter.getPosition(dl);
                final double original = dl.Quantity;

                _items.get(newPos).Quantity += uc;
                Objects.requireNonNull(m_adapter.getItem(index)).Quantity = (original - uc);
                m_adapter2.notifyDataSetChanged();
            }
            // Como tiene una sola cantidad borramos la linea de la
            // izquierda y sumamos en la de la derecha
            else {
                // The last unit leaves the left list, so the row is removed and its quantity joins
                // the existing right line.
                m_adapter.remove(dl);
                _items.get(newPos).Quantity += uc;
            }
        }

        // Movemos también el resto de líneas del mismo menú
        if (dl.Menu > 0) {
            // Carries the rest of the menu across, one recursive call per other line with the same
            // Menu.
            for (int x = 0; x < m_adapter.getCount(); x++) {
                final FreezeSalesOrderLine di = m_adapter.getItem(x);
                if (di.Menu == dl.Menu && di.IdLine != dl.IdLine) {
                    SomeArticlesL1(di);
                }
            }
        }

        /*** REFRESH ***/
        m_adapter.notifyDataSetChanged();
        m_adapter2.notifyDataSetChanged();
    }

    /*** PEDIR LA CANTIDAD PARA EL ARTÍCULO ***/
    public void EditAmount(FreezeSalesOrderLine line) {
        // Quantity editing works only in selection mode; a null line shows an error dialog and
        // nothing else happens.
        if (_pressedTable2) {
            if (line == null) {
                _andOP = new AndroidOperations(this);
                _andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
                return;
            }

            // Only lines with Weight 0 open the quantity dialog; weighted lines are ignored.
            if (line.Weight == 0) {
                DoChangeQuantityActivity(line);
            }
        }
    }

    /**
     * Opens the quantity dialog under request code 0, passing the line's printed flags and delete
     * set to false.
     */
    private void DoChangeQuantityActivity(FreezeSalesOrderLine line) {
        final Intent intentDoChangeQuantity = new Intent(this, AskQuantityAct.class);
        intentDoChangeQuantity.putExtra("quantity", line.Quantity);
        intentDoChangeQuantity.putExtra("printed", line.Printed);
        intentDoChangeQuantity.putExtra("printedInKitchen", line.PrintedInKitchen);
        intentDoChangeQuantity.putExtra("delete", false);

        // Stored before the dialog starts, so onActivityResult can check that the new quantity
        // does not exceed it.
        _quantity = line.Quantity;
        this.startActivityForResult(intentDoChangeQuantity, 0);
    }
}
