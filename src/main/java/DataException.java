// Thrown for data that cannot be decoded or processed.
public class DataException extends Exception
{
    public DataException(String message)
    {
        super(message);
    }
}
