package ru.calbeto.app.controller;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.ParamValue;
import ru.calbeto.app.data.Controller;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.connection.packet.BlobPacket;
import ru.calbeto.taxi.driver.resource.ResourceStore;

/**
 * Экран со списком параметров запроса.
 */
public final class RequestFormScreen extends TimedRequest {

    /**Отправлена ли форма*/
    boolean submitted = false;

    /**Младший байт выбранной команды; 0 после команды 7*/
    int selectedCommand;

    private Controller navigator;

    /** Заголовок формы. */
    private String requestTitle;

    private Vector fields;
    private boolean sendFields;
    private int requestId;

    private RequestFormScreen(int id, String title, Hashtable extras, Vector options, Integer limit, Vector actions ) {

        // limit is unboxed here, so null throws NullPointerException.
        super(-1,(byte) 0, 0, title,  null,
               "", extras,  options,
               limit.intValue(), null, false);

        this.type = 4;

    }

    /**
     * Конструктор создаёт форму запроса.
     * @param navigator контроллер
     * @param stack стек состояний
     * @param requestId идентификатор запроса
     * @param requestTitle заголовок формы
     * @param sendFields не используется
     * @param fields поля формы
     * @param sendFields2 отсылать ли значения полей
     */
    public RequestFormScreen(Controller navigator, ScreenStack stack, int requestId, String requestTitle, boolean sendFields, Vector fields, boolean sendFields2) {
        // Options come from filterKnownIds over 7 and 50; DefaultOptions maps 50 to its caption.
        this(-1, requestTitle, new DefaultOptions(), BinaryUtils.filterKnownIds(new int[]{7, 50}), Integer.valueOf(0), null);
        this.parentStack = stack;

        this.navigator = navigator;
        this.requestTitle = requestTitle;

        this.fields = fields;

        this.sendFields = sendFields2;
        this.requestId = requestId;
    }

    public RequestFormScreen(Controller controller, ScreenStack stack, String title, boolean sendFields, Vector fields, boolean callback) {
        // Passes false as the last argument, so forms built here never send field values and use
        // requestId 0.
        this(controller, stack, 0, title, sendFields, fields, false);
    }

    /**
     * По команде 50 отмечает форму отправленной и, если нужно, отсылает значения полей.
     * @param param код команды
     */
    @Override
    public final boolean onAction(int param) {
        if (param == 50) {
            // Set before sending, so isSubmitted is true even if building or sending the packet
            // throws.
            submitted = true;

            if (this.sendFields) {
                Vector result = new Vector();

                for (Enumeration f = fields.elements(); f.hasMoreElements();) {
                    ParamValue val = (ParamValue) f.nextElement();

                    // Types 5 and 6 are skipped. Each sent field adds its bytes then its packed
                    // id, so two fields give four elements: data1, id1, data2, id2. A field whose
                    // toBytes is null adds neither.
                    if (val.getType() != 6 && val.getType() != 5) {
                        byte[] data = val.toBytes();

                        if (data != null) {
                            result.addElement(data);
                            result.addElement(BinaryUtils.packIntField(100, val.getId()));
                        }
                    }
                }

                // All values go in one BlobPacket keyed by requestId.
                navigator.sendPacket(new BlobPacket(requestId, result));
            }

        }

        // Runs for every command, including 50, after the form's own handling.
        return super.onAction(param);
    }

    /**
     * Подключает форму к контроллеру и сбрасывает слушателей событий.
     * @see Controller
     */
    @Override
    public final void onAttach(Controller navigator) {
        super.onAttach(navigator);
        // Cleared after super.onAttach, which fires them at most once, so the listeners are not
        // kept afterward.
        this.dismissListener = null;
        this.eventListener = null;
    }

    /**
     * Возвращает поля формы.
     *
     * @return поля
     */
    public final Vector getFields() {
        return fields;
    }

     public final Object getFirstValue(int field2) {
        // fields must be non-empty; only index 0 is read.
        return ((ParamValue) fields.elementAt(0)).toDisplayText();
    }

    public final boolean isSubmitted() {
        return submitted;
    }

     @Override
     public final String getTitle() {
        return requestTitle;
    }

    /**
     * Проверяет, что заполнены все обязательные поля (их название оканчивается на "*").
     */
    @Override
    public final boolean isValid() {
        ParamValue r;
        boolean result = true;
        for (Enumeration e = fields.elements(); e.hasMoreElements();) {
            r = (ParamValue) e.nextElement();
            // Required means a non-empty label ending in "*" with an empty display value; the
            // first such field sets the hint and stops the check.
            if (!TextFormat.isNullOrEmpty(r.getText())    && r.getText().endsWith("*") && TextFormat.isNullOrEmpty(r.toDisplayText())) {

                navigator.setHint(ResourceStore.getString((short) 313) + ": " + r.getText());
                return false;
            }
        }
        return result;
    }

}
