package Services;

// an object's edit-time data: the extension reads none of it
public class CBinaryFile
{
}
