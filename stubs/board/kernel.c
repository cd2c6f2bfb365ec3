/*
 * Stand-in for the board: not a kernel, only the RTOS kernel's data as it stands at a breakpoint,
 * statically initialised so that gdb reads it from the ELF without running it. It holds the types
 * and globals that the viewer queries: the state lists, the tasks behind them, pxCurrentTCB, and
 * the queue registry with its queues. Build with -DNO_BASE_PRIORITY for a kernel build whose task
 * control block lacks uxBasePriority.
 *
 * The tasks and what the Task view shows of them:
 *   IDLE      ready list 0                                            READY
 *   Control   ready list 3, pxCurrentTCB                              RUNNING
 *   Logger    ready list 1                                            READY
 *   Blink     delayed list 1, waits on nothing                        DELAYING
 *   Receiver  delayed list 1, waits to receive from RxQueue           BLOCKED
 *   Sender    suspended list, waits to send to TxQueue                BLOCKED
 *   Monitor   suspended list, waits on nothing                        SUSPENDED
 */

#define configMAX_PRIORITIES	4
#define configMAX_TASK_NAME_LEN	16
#define STACK_WORDS				100
#define USED_STACK_WORD			0x0800f00dUL
#define UNUSED_STACK_WORD		0xa5a5a5a5UL

struct xLIST;

typedef struct xLIST_ITEM
{
	unsigned long xItemValue;
	struct xLIST_ITEM *pxNext;
	struct xLIST_ITEM *pxPrevious;
	void *pvOwner;
	struct xLIST *pvContainer;
} xListItem;

typedef struct xMINI_LIST_ITEM
{
	unsigned long xItemValue;
	struct xLIST_ITEM *pxNext;
	struct xLIST_ITEM *pxPrevious;
} xMiniListItem;

typedef struct xLIST
{
	unsigned long uxNumberOfItems;
	xListItem *pxIndex;
	xMiniListItem xListEnd;
} xList;

typedef struct tskTaskControlBlock
{
	unsigned long *pxTopOfStack;
	xListItem xGenericListItem;
	xListItem xEventListItem;
	unsigned long uxPriority;
	unsigned long *pxStack;
	char pcTaskName[ configMAX_TASK_NAME_LEN ];
	unsigned long uxTCBNumber;
#ifndef NO_BASE_PRIORITY
	unsigned long uxBasePriority;
#endif
} tskTCB;

typedef struct QueueDefinition
{
	xList xTasksWaitingToSend;
	xList xTasksWaitingToReceive;
	unsigned long uxMessagesWaiting;
	unsigned long uxLength;
	unsigned long uxItemSize;
} xQUEUE;

typedef struct QUEUE_REGISTRY_ITEM
{
	char *pcQueueName;
	xQUEUE *xHandle;
} xQueueRegistryItem;

#ifdef NO_BASE_PRIORITY
#define BASE_PRIORITY( uxPriority )
#else
#define BASE_PRIORITY( uxPriority )	.uxBasePriority = uxPriority,
#endif

/* The end marker of a list, and a list holding the items from pxFirst to pxLast. */
#define END( xList )							( ( xListItem * ) &( xList ).xListEnd )
#define LIST( xList, uxItems, pxFirst, pxLast )	{ uxItems, pxFirst, { 0xffffffffUL, pxFirst, pxLast } }
#define EMPTY_LIST( xList )						LIST( xList, 0, END( xList ), END( xList ) )

/* An item of a list, owned by a task. */
#define ITEM( xValue, pxNextItem, pxPreviousItem, xTCB, pxList )	{ xValue, pxNextItem, pxPreviousItem, &xTCB, pxList }
#define NO_EVENT( xTCB )											ITEM( 0, 0, 0, xTCB, 0 )

/* A stack of which the first uxUnusedWords words, at its base, were never written. */
#define STACK( uxUnusedWords )	{ [ 0 ... STACK_WORDS - 1 ] = USED_STACK_WORD, [ 0 ... ( uxUnusedWords ) - 1 ] = UNUSED_STACK_WORD }

extern tskTCB xIdleTCB, xControlTCB, xLoggerTCB, xBlinkTCB, xReceiverTCB, xSenderTCB, xMonitorTCB;
extern xQUEUE xRxQueue, xTxQueue;
extern xList pxReadyTasksLists[ configMAX_PRIORITIES ], xDelayedTaskList1, xDelayedTaskList2, xPendingReadyList, xSuspendedTaskList;

unsigned long aulIdleStack[ STACK_WORDS ] = STACK( 80 );
unsigned long aulControlStack[ STACK_WORDS ] = STACK( 10 );
unsigned long aulLoggerStack[ STACK_WORDS ] = STACK( 25 );
unsigned long aulBlinkStack[ STACK_WORDS ] = STACK( 40 );
unsigned long aulReceiverStack[ STACK_WORDS ] = STACK( 12 );
unsigned long aulSenderStack[ STACK_WORDS ] = STACK( 30 );
unsigned long aulMonitorStack[ STACK_WORDS ] = STACK( 50 );

xList pxReadyTasksLists[ configMAX_PRIORITIES ] =
{
	LIST( pxReadyTasksLists[ 0 ], 1, &xIdleTCB.xGenericListItem, &xIdleTCB.xGenericListItem ),
	LIST( pxReadyTasksLists[ 1 ], 1, &xLoggerTCB.xGenericListItem, &xLoggerTCB.xGenericListItem ),
	EMPTY_LIST( pxReadyTasksLists[ 2 ] ),
	LIST( pxReadyTasksLists[ 3 ], 1, &xControlTCB.xGenericListItem, &xControlTCB.xGenericListItem )
};
xList xDelayedTaskList1 = LIST( xDelayedTaskList1, 2, &xBlinkTCB.xGenericListItem, &xReceiverTCB.xGenericListItem );
xList xDelayedTaskList2 = EMPTY_LIST( xDelayedTaskList2 );
xList xPendingReadyList = EMPTY_LIST( xPendingReadyList );
xList xSuspendedTaskList = LIST( xSuspendedTaskList, 2, &xSenderTCB.xGenericListItem, &xMonitorTCB.xGenericListItem );

tskTCB xIdleTCB =
{
	.pxTopOfStack = &aulIdleStack[ 90 ], .pxStack = aulIdleStack, .pcTaskName = "IDLE", .uxTCBNumber = 1, .uxPriority = 0, BASE_PRIORITY( 0 )
	.xGenericListItem = ITEM( 0, END( pxReadyTasksLists[ 0 ] ), END( pxReadyTasksLists[ 0 ] ), xIdleTCB, &pxReadyTasksLists[ 0 ] ),
	.xEventListItem = NO_EVENT( xIdleTCB )
};
tskTCB xControlTCB =
{
	.pxTopOfStack = &aulControlStack[ 20 ], .pxStack = aulControlStack, .pcTaskName = "Control", .uxTCBNumber = 2, .uxPriority = 3, BASE_PRIORITY( 3 )
	.xGenericListItem = ITEM( 0, END( pxReadyTasksLists[ 3 ] ), END( pxReadyTasksLists[ 3 ] ), xControlTCB, &pxReadyTasksLists[ 3 ] ),
	.xEventListItem = NO_EVENT( xControlTCB )
};
tskTCB xLoggerTCB =
{
	.pxTopOfStack = &aulLoggerStack[ 40 ], .pxStack = aulLoggerStack, .pcTaskName = "Logger", .uxTCBNumber = 3, .uxPriority = 1, BASE_PRIORITY( 1 )
	.xGenericListItem = ITEM( 0, END( pxReadyTasksLists[ 1 ] ), END( pxReadyTasksLists[ 1 ] ), xLoggerTCB, &pxReadyTasksLists[ 1 ] ),
	.xEventListItem = NO_EVENT( xLoggerTCB )
};
tskTCB xBlinkTCB =
{
	.pxTopOfStack = &aulBlinkStack[ 50 ], .pxStack = aulBlinkStack, .pcTaskName = "Blink", .uxTCBNumber = 4, .uxPriority = 2, BASE_PRIORITY( 2 )
	.xGenericListItem = ITEM( 500, &xReceiverTCB.xGenericListItem, END( xDelayedTaskList1 ), xBlinkTCB, &xDelayedTaskList1 ),
	.xEventListItem = NO_EVENT( xBlinkTCB )
};
/* Priority 3 inherited from nothing in particular: its base priority stays 2. */
tskTCB xReceiverTCB =
{
	.pxTopOfStack = &aulReceiverStack[ 20 ], .pxStack = aulReceiverStack, .pcTaskName = "Receiver", .uxTCBNumber = 10, .uxPriority = 3, BASE_PRIORITY( 2 )
	.xGenericListItem = ITEM( 800, END( xDelayedTaskList1 ), &xBlinkTCB.xGenericListItem, xReceiverTCB, &xDelayedTaskList1 ),
	.xEventListItem = ITEM( 1, END( xRxQueue.xTasksWaitingToReceive ), END( xRxQueue.xTasksWaitingToReceive ), xReceiverTCB, &xRxQueue.xTasksWaitingToReceive )
};
tskTCB xSenderTCB =
{
	.pxTopOfStack = &aulSenderStack[ 40 ], .pxStack = aulSenderStack, .pcTaskName = "Sender", .uxTCBNumber = 11, .uxPriority = 1, BASE_PRIORITY( 1 )
	.xGenericListItem = ITEM( 0, &xMonitorTCB.xGenericListItem, END( xSuspendedTaskList ), xSenderTCB, &xSuspendedTaskList ),
	.xEventListItem = ITEM( 3, END( xTxQueue.xTasksWaitingToSend ), END( xTxQueue.xTasksWaitingToSend ), xSenderTCB, &xTxQueue.xTasksWaitingToSend )
};
tskTCB xMonitorTCB =
{
	.pxTopOfStack = &aulMonitorStack[ 80 ], .pxStack = aulMonitorStack, .pcTaskName = "Monitor", .uxTCBNumber = 12, .uxPriority = 1, BASE_PRIORITY( 1 )
	.xGenericListItem = ITEM( 0, END( xSuspendedTaskList ), &xSenderTCB.xGenericListItem, xMonitorTCB, &xSuspendedTaskList ),
	.xEventListItem = NO_EVENT( xMonitorTCB )
};

tskTCB * volatile pxCurrentTCB = &xControlTCB;

/* RxQueue is empty, so Receiver waits on it; TxQueue is full, so Sender waits on it. */
xQUEUE xRxQueue =
{
	EMPTY_LIST( xRxQueue.xTasksWaitingToSend ),
	LIST( xRxQueue.xTasksWaitingToReceive, 1, &xReceiverTCB.xEventListItem, &xReceiverTCB.xEventListItem ),
	0, 10, 4
};
xQUEUE xTxQueue =
{
	LIST( xTxQueue.xTasksWaitingToSend, 1, &xSenderTCB.xEventListItem, &xSenderTCB.xEventListItem ),
	EMPTY_LIST( xTxQueue.xTasksWaitingToReceive ),
	4, 4, 16
};
xQUEUE xLogQueue =
{
	EMPTY_LIST( xLogQueue.xTasksWaitingToSend ),
	EMPTY_LIST( xLogQueue.xTasksWaitingToReceive ),
	2, 8, 32
};

/* The viewer reads 100 bytes at each name. */
char acRxQueueName[ 100 ] = "RxQueue";
char acTxQueueName[ 100 ] = "TxQueue";
char acLogQueueName[ 100 ] = "LogQueue";

/* The middle slot is free. */
xQueueRegistryItem xQueueRegistry[ 4 ] =
{
	{ acRxQueueName, &xRxQueue },
	{ 0, 0 },
	{ acTxQueueName, &xTxQueue },
	{ acLogQueueName, &xLogQueue }
};

int main( void )
{
	for( ;; );
}
