/*
 * Calls the PC client makes on the phone's Thrift server (AppServer.ThriftServer, port 19098).
 */
namespace java com.brirovel.screen.AppServer.Thrift

struct ClipboardMessage {
    1: i32 iOptionId,
    2: string strClipboard
}

struct FileChunk {
    1: binary data,
    2: i64 lRemainSize
}

struct FileTransferOptionToComputer {
    1: bool bHasMessage,
    2: i32 iOptionId,
    3: string strParam1,
    4: string strParam2,
    5: i64 lParam1
}

struct FileTransferOptionToPhone {
    1: i32 iOptionId,
    2: string strParam,
    3: i64 lParam1
}

service thriftService {
    FileChunk StreamToComputer(1: string fileName, 2: i64 offset, 3: i32 size),
    bool StreamToPhone(1: FileChunk oFileData, 2: string fileName, 3: i64 offset, 4: i32 size),
    bool MessageToPhone(1: FileTransferOptionToPhone oComputerMessage),
    FileTransferOptionToComputer GetPhoneMessage(),
    i32 CheckTransferState(),
    i32 CheckClipboardState(),
    ClipboardMessage SyncClipboardToPhone(1: ClipboardMessage oClipboardToPhone)
}
