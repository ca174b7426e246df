package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.BinaryPacket;

/** Результат выполнения команды */
public final class ResultPacket extends BinaryPacket
{
    /** Код */
    public int code;
    
    /** Сообщение */
    public String message;
    
    public ResultPacket(byte[] in)
    {
        super(in);
        // Set after the base constructor has run.
        this.type = 78;
    }

    /** Разобрать поле */
    @Override
    protected final void parseField(int k, final byte[] in)
    {
        switch (k)
        {
            // Сообщение
            case 1:
                // A string field whose length is at offset 2.
                this.message = BinaryUtils.readStringField(in, 2);
                break;
            
            // Код
            case 2:
                // An int read from offset 4, just past the field header.
                this.code = BinaryUtils.readIntAt(in, 4);
                break;
		
            default:
                super.parseField(k, in);
                break;
        }
    }
}
