package RunLoop;

// how an object is created: the extension reads none of it
public class CCreateObjectInfo
{
}
