/*
 * Reads an update file announcement of type 78: field 1 gives the file name and field 2 the number
 * of parts, and any other field id goes to BinaryPacket.parseField.
 */
package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.BinaryPacket;

/** Файл обновления: имя и число частей */
public final class UpdateFilePacket extends BinaryPacket
{
    /** Число частей */
    public int partCount;
    
    /** Имя файла */
    public String fileName;
    
    public UpdateFilePacket(byte[] in)
    {
        super(in);
        // Set after the base constructor has run.
        this.type = 78;
    }

    /** Разобрать поле */
    @Override
    protected final void parseField(int k, final byte[] in)
    {
        // Fields may come in either order; each id writes only its own member, so a repeated id
        // keeps the last value and a missing one leaves null or 0.
        switch (k)
        {
            // Имя файла
            case 1:
                // A string field whose length is at offset 2.
                this.fileName = BinaryUtils.readStringField(in, 2);
                break;
            
            // Число частей
            case 2:
                // An int read from offset 4, just past the field header.
                this.partCount = BinaryUtils.readIntAt(in, 4);
                break;
		
            default:
                super.parseField(k, in);
                break;
        }
    }
}
