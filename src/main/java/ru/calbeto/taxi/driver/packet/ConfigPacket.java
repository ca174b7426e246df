package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.BinaryPacket;

/** Конфигурация */
public final class ConfigPacket extends BinaryPacket
{
    public int version, revision;
    public byte[] payload;
    
    public ConfigPacket(byte[] in)
    {
        super(in);
        // Set after the base constructor has run.
        this.type = 79;
    }
  
    /** Разобрать поле */
    @Override
    protected final void parseField(int k, final byte[] in)
    {        
        switch (k)
        {
            case 1:
                // Both version and revision are ints at offset 4.
                version = BinaryUtils.readIntAt(in, 4);
                break;
                
            case 2:
                this.revision = BinaryUtils.readIntAt(in, 4);
                break;
                
            case 3:
                // The whole field is handed to unpackPayload, which produces the stored bytes.
                payload = BinaryUtils.unpackPayload(in);
                break;
                
            default:
                super.parseField(k, in);
                break;
        }
    }
}
